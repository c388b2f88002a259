// Stand-in for the Countly analytics library (ly.count.android.api.Countly); it is not the real library.
// It sends nothing anywhere: sessions and events are only written to the Android log.
package ly.count.android.api;

import android.util.Log;

import java.util.Map;

public class Countly {
	private static final String TAG = "Countly";
	private static final Countly instance = new Countly();

	public static Countly sharedInstance() {
		return instance;
	}

	public void onStart() {
		Log.d(TAG, "session start");
	}

	public void onStop() {
		Log.d(TAG, "session stop");
	}

	public void recordEvent(String key, Map<String, String> segmentation, int count) {
		Log.d(TAG, "event " + key + " " + segmentation + " x" + count);
	}
}
