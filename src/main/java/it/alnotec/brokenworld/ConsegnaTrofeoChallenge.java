package it.alnotec.brokenworld;

import android.app.Activity;
import android.os.Bundle;

import ly.count.android.api.Countly;

/**
 * Hosts ConsegnaTrofeoChallengeView, which shows the trophy of the challenge board just solved,
 * uploads it and finishes this activity.
 */
public class ConsegnaTrofeoChallenge extends Activity
{
	ConsegnaTrofeoChallengeView view;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		view=new ConsegnaTrofeoChallengeView(this);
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
}
