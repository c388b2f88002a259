// Stand-in for the OpenUDID library (org.OpenUDID.OpenUDID_manager); it is not the real library.
// sync makes a random id once, keeps it in its own SharedPreferences and hands it out afterwards.
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class OpenUDID_manager {
	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";
	private static String openudid = null;

	public static synchronized void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_KEY, null);
		if (id == null) {
			id = String.format("%016x", new SecureRandom().nextLong());
			prefs.edit().putString(PREF_KEY, id).commit();
		}
		openudid = id;
	}

	public static synchronized boolean isInitialized() {
		return openudid != null;
	}

	public static synchronized String getOpenUDID() {
		return openudid;
	}
}
