/*
 * Keeps the SDK's user-facing prompt strings in the app's default SharedPreferences so the server
 * can localize them. setLanguageJson copies values from a server JSON object into preference keys
 * named after the STRING_ID constants, storing English text for any missing or null field, and
 * commits them in one batch. getString maps a STRING_ID to its preference key and reads it back
 * through getLanguageValue, falling back to built-in English text when the key has never been
 * saved. The two methods share only the preference keys, so a key renamed in one must be renamed
 * in the other.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <li>Class:{@link com.cytalor.platform.comm.LanguageUtil.STRING_ID}----存放所有提示语的StringID
 * <li>Method:{@link com.cytalor.platform.comm.LanguageUtil#setLanguageJson}----从json中读取提示语数据
 * <li>Method:{@link com.cytalor.platform.comm.LanguageUtil#getString}---根据id返回提示语数据
 * 
 * 
 */
public class LanguageUtil {

	/**
	 * Each constant's name doubles as its preference key via toString(), except tb_wait, whose
	 * text is stored under "tb_processing_order"; renaming a constant means text already saved
	 * under the old name is no longer read.
	 */
	public enum STRING_ID {

		tb_login_success, tb_login_fail, tb_network_error, tb_pay_success, tb_pay_fail,

		tb_pull_refresh, tb_pull_loading, tb_release_refresh, tb_dialog_message, tb_refresh, tb_close,

		tb_wait,

		/**
		 * Billing unavailable
		 */
		tb_billing_unavailable,

		/**
		 * Item Unavailable
		 */
		tb_item_unavailable,

		/**
		 * Error, Pull down to refresh...
		 */
		tb_web_error,

		/**
		 * network is invalid
		 */
		tb_network_invalid,

		tb_try_again,

		tb_cancel,

		tb_failed_to_init_order,

		tb_open_web_err_info,

		tb_open_web_err_title,

		tb_failed_share,

		tb_ok,

		tb_do_not_support_sms,

		tb_do_not_support_email

	};

	/**
	 * Reads one string from the default preferences file and returns def only when the key has
	 * never been written; that file is shared with any other code using the default preferences,
	 * so these keys must not collide with theirs.
	 */
	public static String getLanguageValue(Context context, String key,
			String def) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString(key, def);
	}

	/**
	 * 获取提示语
	 * 
	 * @param context
	 * @param id
	 * @return
	 */
	public static String getString(Context context, STRING_ID id) {
		// Stays empty only for a constant with no case below; every current constant has one, and
		// a null id throws at the switch before this value is used.
		String value = "";
		// Each case pairs the constant's key with the English text shown before setLanguageJson
		// has ever run; for example, tb_ok reads key "tb_ok" and yields "OK" on a fresh install.
		switch (id) {
		case tb_login_success:
			value = getLanguageValue(context,
					STRING_ID.tb_login_success.toString(), "Login success");
			break;
		case tb_login_fail:
			value = getLanguageValue(context,
					STRING_ID.tb_login_fail.toString(), "Login failed");
			break;
		case tb_network_error:
			value = getLanguageValue(context,
					STRING_ID.tb_network_error.toString(),
					"Network error.Please try again.");
			break;
		case tb_pay_success:
			value = getLanguageValue(context,
					STRING_ID.tb_pay_success.toString(), "Pay success");
			break;
		case tb_pay_fail:
			value = getLanguageValue(context, STRING_ID.tb_pay_fail.toString(),
					"Pay fail,Please try again.");
			break;
		case tb_pull_refresh:
			value = getLanguageValue(context,
					STRING_ID.tb_pull_refresh.toString(), "Pull to refresh");
			break;
		case tb_pull_loading:
			value = getLanguageValue(context,
					STRING_ID.tb_pull_loading.toString(), "Loading...");
			break;
		case tb_release_refresh:
			value = getLanguageValue(context,
					STRING_ID.tb_release_refresh.toString(), "Release to refresh");
			break;
		case tb_dialog_message:
			value = getLanguageValue(context,
					STRING_ID.tb_dialog_message.toString(), "Please wait...");
			break;
		case tb_refresh:
			value = getLanguageValue(context, STRING_ID.tb_refresh.toString(),
					"Refresh");
			break;
		case tb_close:
			value = getLanguageValue(context, STRING_ID.tb_close.toString(),
					"Close");
			break;
		// The one case whose key differs from its constant name; it must match the
		// "tb_processing_order" key that setLanguageJson writes.
		case tb_wait:
			value = getLanguageValue(context, "tb_processing_order",
					"Please wait a monment, we are processing your order.");
			break;
		case tb_billing_unavailable:
			value = getLanguageValue(context,
					STRING_ID.tb_billing_unavailable.toString(),
					"Billing unavailable");
			break;
		case tb_item_unavailable:
			value = getLanguageValue(context,
					STRING_ID.tb_item_unavailable.toString(),
					"Item unavailable");
			break;
		case tb_web_error:
			value = getLanguageValue(context, STRING_ID.tb_web_error.toString(),
					"Error, Pull down to refresh...");
			break;
		case tb_network_invalid:
			value = getLanguageValue(context,
					STRING_ID.tb_network_invalid.toString(),
					"network is invalid");
			break;
		case tb_try_again:
			value = getLanguageValue(context, STRING_ID.tb_try_again.toString(),
					"Try Again");
			break;
		case tb_cancel:
			value = getLanguageValue(context, STRING_ID.tb_cancel.toString(),
					"Cancel");
			break;
		case tb_failed_to_init_order:
			value = getLanguageValue(context,
					STRING_ID.tb_failed_to_init_order.toString(),
					"Failed to initiate the order, do you want to try again?");
			break;
		case tb_open_web_err_info:
			value = getLanguageValue(context,
					STRING_ID.tb_open_web_err_info.toString(),
					"Please check your Internet connection and refresh");
			break;
		case tb_open_web_err_title:
			value = getLanguageValue(context,
					STRING_ID.tb_open_web_err_title.toString(),
					"Cannot Open Web Page");
			break;
		case tb_failed_share:
			value = getLanguageValue(context,
					STRING_ID.tb_failed_share.toString(), "Failed to share");
			break;
		case tb_ok:
			value = getLanguageValue(context, STRING_ID.tb_ok.toString(), "OK");
			break;
		case tb_do_not_support_sms:
			value = getLanguageValue(context,
					STRING_ID.tb_do_not_support_sms.toString(),
					"Do not support SMS");
			break;
		case tb_do_not_support_email:
			value = getLanguageValue(context,
					STRING_ID.tb_do_not_support_email.toString(),
					"Do not support Email");
			break;
		}
		return value;
	}

	/**
	 * 保存json中的提示语
	 * 
	 * @param context
	 * @param json
	 * @return 是否保存成功
	 */
	public static boolean setLanguageJson(Context context, JSONObject json) {
		// All puts go into one editor and reach storage only at the final commit.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		// json.isNull is true both for an absent field and for an explicit JSON null, and either
		// case stores the English fallback. Once this has run, getString finds every key present
		// and returns these stored values instead of its own defaults, which are not identical in
		// every case: a missing "close" field stores "close", where getString's own default is
		// "Close".
		try {
			editor.putString(STRING_ID.tb_login_success.toString(),
					json.isNull("login_success") ? "Login success" : json
							.getString("login_success"));
			editor.putString(STRING_ID.tb_login_fail.toString(),
					json.isNull("login_fail") ? "Login fail" : json
							.getString("login_fail"));
			editor.putString(STRING_ID.tb_network_error.toString(),
					json.isNull("network_error") ? "Network error.Please try again." : json
							.getString("network_error"));
			editor.putString(STRING_ID.tb_pay_success.toString(),
					json.isNull("pay_success") ? "Pay success" : json
							.getString("pay_success"));
			editor.putString(STRING_ID.tb_pay_fail.toString(),
					json.isNull("pay_fail") ? "Pay fail,Please try again" : json
							.getString("pay_fail"));
			editor.putString(STRING_ID.tb_pull_refresh.toString(),
					json.isNull("pull_refresh") ? "Pull to refresh" : json
							.getString("pull_refresh"));
			// Server field names do not always follow the key names: this one reads "loading" for
			// tb_pull_loading, and the sys_ fields below feed keys that have no such prefix.
			editor.putString(STRING_ID.tb_pull_loading.toString(), json
					.isNull("loading") ? "Loading..." : json.getString("loading"));
			editor.putString(STRING_ID.tb_release_refresh.toString(),
					json.isNull("release_refresh") ? "Release to refresh" : json
							.getString("release_refresh"));
			editor.putString(STRING_ID.tb_dialog_message.toString(),
					json.isNull("dialog_message") ? "Please wait..." : json
							.getString("dialog_message"));
			// Uses a literal key rather than a constant because getString reads tb_wait's text
			// from "tb_processing_order".
			editor.putString("tb_processing_order",
					json.isNull("processing_order") ? "Please wait a monment, we are processing your order." : json
							.getString("processing_order"));
			editor.putString(STRING_ID.tb_billing_unavailable.toString(),
					json.isNull("billing_unavailable") ? "Billing unavailable"
							: json.getString("billing_unavailable"));
			editor.putString(STRING_ID.tb_refresh.toString(), json
					.isNull("refresh") ? "Refresh" : json.getString("refresh"));
			editor.putString(STRING_ID.tb_close.toString(), json
					.isNull("close") ? "close" : json.getString("close"));
			editor.putString(STRING_ID.tb_item_unavailable.toString(),
					json.isNull("item_unavailable") ? "Item unavailable"
							: json.getString("item_unavailable"));
			editor.putString(STRING_ID.tb_network_invalid.toString(), json
					.isNull("network_invalid") ? "network is invalid" : json
					.getString("network_invalid"));
			editor.putString(STRING_ID.tb_web_error.toString(), json
					.isNull("web_error") ? "Error, Pull down to refresh..."
					: json.getString("web_error"));
			editor.putString(STRING_ID.tb_try_again.toString(),
					json.isNull("sys_try_again") ? "Try Again" : json
							.getString("sys_try_again"));
			editor.putString(STRING_ID.tb_cancel.toString(),
					json.isNull("sys_cancel") ? "Cancel" : json
							.getString("sys_cancel"));
			editor.putString(STRING_ID.tb_failed_to_init_order.toString(),
					json.isNull("sys_failed_to_init_order") ? "Failed to initiate the order, do you want to try again?" : json
							.getString("sys_failed_to_init_order"));
			editor.putString(STRING_ID.tb_open_web_err_info.toString(),
					json.isNull("sys_check_internet") ? "Please check your Internet connection and refresh" : json
							.getString("sys_check_internet"));
			editor.putString(STRING_ID.tb_open_web_err_title.toString(),
					json.isNull("sys_cannot_open_web") ? "Cannot Open Web Page" : json
							.getString("sys_cannot_open_web"));
			editor.putString(STRING_ID.tb_failed_share.toString(), json
					.isNull("sys_filed_share") ? "Failed to share" : json
					.getString("sys_filed_share"));
			editor.putString(STRING_ID.tb_ok.toString(),
					json.isNull("sys_ok") ? "OK" : json.getString("sys_ok"));
			editor.putString(STRING_ID.tb_do_not_support_sms.toString(), json
					.isNull("sys_do_not_support_sms") ? "Do not support SMS" : json
					.getString("sys_do_not_support_sms"));
			editor.putString(STRING_ID.tb_do_not_support_email.toString(), json
					.isNull("sys_do_not_support_email") ? "Do not support Email" : json
					.getString("sys_do_not_support_email"));
		} catch (JSONException e) {
			// If a getString call throws, the puts after it are skipped, but those already made
			// are still written by the commit below.
			e.printStackTrace();
		}

		// commit writes synchronously and returns false if the write to storage fails; that result
		// is the method's return value, and a JSONException above does not change it.
		return editor.commit();
	}
}
