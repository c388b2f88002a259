package it.alnotec.brokenworld;

import android.app.Activity;

import ly.count.android.api.Countly;

/**
 * Hosts TopUsersView, which downloads the server's ranking and calls fine on a tap.
 */
public class TopUsers extends Activity {
	TopUsersView view;

	@Override
	public void onStart() {
		super.onStart();
		Countly.sharedInstance().onStart();
	}
	@Override
	public void onStop() {
		Countly.sharedInstance().onStop();
		super.onStop();
	}
	@Override
	public void onResume() {
		super.onResume();

		// A new view is built on every resume.
		view = new TopUsersView(this);
		setContentView(view);
	}

	public void fine() {
		this.finish();
	}
}
