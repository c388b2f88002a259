package it.alnotec.brokenworld;

import android.app.Activity;
import android.os.Bundle;

import ly.count.android.api.Countly;

/**
 * Hosts ConsegnaChiaveView, which hands over the key of the level just unlocked and calls finito
 * when its sequence ends.
 */
public class ConsegnaChiave extends Activity
{
	ConsegnaChiaveView view;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		view=new ConsegnaChiaveView(this);
		setContentView(view);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Countly.sharedInstance().onStart();
	}

	@Override
	public void onStop()
	{
		Countly.sharedInstance().onStop();
		super.onStop();
	}

	public void finito()
	{
		EffettiSonori.releaseeffetti();
		finish();
	}
}
