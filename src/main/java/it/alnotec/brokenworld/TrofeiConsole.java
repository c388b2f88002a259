/*
 * Activity that hosts a TrofeiConsoleView, rebuilt and set as content on each resume. showtop
 * replaces it with a ranking screen chosen by registration state, and fine closes it.
 */
package it.alnotec.brokenworld;

import android.app.Activity;
import android.content.Intent;

import ly.count.android.api.Countly;

public class TrofeiConsole extends Activity {
  TrofeiConsoleView view;

	@Override
	public void onStart() {
		super.onStart();
		// The analytics session follows the activity's start and stop.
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
		
		view = new TrofeiConsoleView(this);
		setContentView(view);
	}
	
	public void fine() {
		this.finish();
	}
	
	public void showtop() {
		Intent i;
	
		// Unregistered users go to Ranking and registered users go to TopUsers.
		if (!BrokenWorld.user.isIscritto()) {
			i = new Intent(getApplication(), Ranking.class);
		} else {
			i = new Intent(getApplication(), TopUsers.class);
		}
		
		startActivity(i);
		
		// Zero animations make the switch instant, and finish drops this screen from the back
		// stack.
		overridePendingTransition(0, 0);
		
		finish();
	}
}
