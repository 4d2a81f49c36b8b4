/*
 * Runs the app under Robolectric as a script rather than as a check. It starts a host and the
 * game, then for each line of the command file calls the named public MainActivity method by
 * reflection, lets the host settle, and prints what the app did since the previous line. print
 * keeps a running count of Unity messages so that each step shows only new ones, and it drains the
 * queue of started activities.
 */
package com.zenredor.hlfb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the game and the device would, not a test: the stand-ins, MainActivity, then
 * one call a line from the command file (-Dcommands=..., a sample beside this file), printing
 * every message the app sends to Unity and every screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		// The default path is relative to the directory the test runs in.
		String file = System.getProperty("commands", "src/test/java/com/zenredor/hlfb/commands.txt");
		AppHost host = new AppHost();
		System.out.println("platform stand-in at " + host.server.getHost());
		MainActivity game = host.startGame();
		int printed = print(host, 0);
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			String[] words = line.trim().split("\\s+");
			// A blank line splits into one empty word, so it is skipped like a "#" line.
			if (words[0].isEmpty() || words[0].startsWith("#")) {
				continue;
			}
			System.out.println("> " + line.trim());
			call(game, words);
			host.settle();
			printed = print(host, printed);
		}
		host.stop();
	}

	private static void call(MainActivity game, String[] words) throws Exception {
		// Takes the first public method, inherited ones included, whose name and argument count
		// match. With overloads of equal count, the order of getMethods decides.
		for (Method method : MainActivity.class.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (method.getName().equals(words[0]) && types.length == words.length - 1) {
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					String word = words[i + 1];
					// Only int and long are converted; every other parameter gets the word as a
					// String, so "Pay gems_100 s1" calls Pay(String, String).
					args[i] = types[i] == int.class ? Integer.valueOf(word)
							: types[i] == long.class ? (Object) Long.valueOf(word) : word;
				}
				method.invoke(game, args);
				return;
			}
		}
		throw new IllegalArgumentException("MainActivity has no " + words[0] + " with "
				+ (words.length - 1) + " arguments");
	}

	private static int print(AppHost host, int printed) {
		List<String> messages = host.unityMessages();
		for (String message : messages.subList(printed, messages.size())) {
			System.out.println("  to Unity: " + message);
		}
		Intent screen;
		// Each call removes one started activity, so each screen is printed once.
		while ((screen = shadowOf(host.app).getNextStartedActivity()) != null) {
			System.out.println("  opens: " + screen.getComponent().getClassName() + " "
					+ (screen.getStringExtra("url") != null ? screen.getStringExtra("url") : ""));
		}
		return messages.size();
	}
}
