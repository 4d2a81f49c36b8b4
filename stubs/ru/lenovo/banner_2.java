/*
 * Stand-in for an ad banner library: a plain stand-in that shows nothing.
 */
package ru.lenovo;

import android.app.Activity;

public class banner_2 {

	public static void lenovo(Activity activity) {
	}
}
