/*
 * Stores text drafts per key in SharedPreferences, together with the time each was saved. The
 * store is a file named after the current user's id, or the default preferences when that id is
 * empty. It is chosen on first use and cached in a static field, so later calls keep using that
 * first choice for the life of the process. Each draft key has a companion key with the suffix
 * "_time".
 */
package com.jalbenia.im.wemeeting.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.wemeeting.App;

public class DraftPreferenceUtil {

	private static SharedPreferences mSharedPreferences;
	
	private synchronized static SharedPreferences getPreferences() {
		if(mSharedPreferences == null) {
			if(!TextUtils.isEmpty(SharedPreferencesUtil.getQbUser().getId())) {
				mSharedPreferences= App.context.getSharedPreferences("draft"+SharedPreferencesUtil.getQbUser().getId(), Context.MODE_PRIVATE);
			} else {
				mSharedPreferences= PreferenceManager.getDefaultSharedPreferences(App.getInstance());
			}
		}
		return mSharedPreferences;
	}
	
	public static void print() {
		System.out.println(getPreferences().getAll());
	}
	
	public static void saveDraft(String key, String value) {
		// A null or empty value deletes the draft and its time instead of storing an empty string.
		if (TextUtils.isEmpty(value)) {
			clearDraft(key);
		} else {
			getPreferences().edit().putString(key, value).commit();
			// The time is written in a second commit under key+"_time", and getDraftTime returns 0
			// when that key is absent.
			getPreferences().edit().putLong(key + "_time", System.currentTimeMillis()).commit();
		}
	}
	
	public static String getDraft(String key) {
		// Returns "" when no draft is stored, so callers need not check for null.
		return getPreferences().getString(key, "");
	}
	
	public static Long getDraftTime(String key) {
		return getPreferences().getLong(key+"_time", 0);
	}
	
	public static void clearDraft(String key) {
		getPreferences().edit().remove(key).commit();
		getPreferences().edit().remove(key + "_time").commit();
	}
	
	/**
	 * 清除所有草稿
	 */
	public static void clear() {
		// Wipes every entry in the chosen store, which is the default preferences when the user id
		// was empty at first use.
		getPreferences().edit().clear().commit();
	}
}
