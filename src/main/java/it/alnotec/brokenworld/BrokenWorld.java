package it.alnotec.brokenworld;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

import org.OpenUDID.OpenUDID_manager;

/**
 * Launcher: prepares the game, the player and the stored challenge, then opens the world map.
 */
public class BrokenWorld extends Activity
{
	public static User user;
	public static Challenge challenge;
	/**
	 * Set by Mappa once it has checked whether to ask for a rating, so it asks once per start.
	 */
	public static boolean votocheckdone = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		OpenUDID_manager.sync(this);
		try
		{
			GameManager.init(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Map<String, String> segmentation = new HashMap<String, String>();
			segmentation.put("BrokenWorld", "onCreate");
			Countly.sharedInstance().recordEvent("Exception", segmentation, 1);
		}
		EffettiSonori.initsoundenabledstatus(this);

		votocheckdone = false;
		user = new User();
		user.load(this);
		challenge = new Challenge(this);
		challenge.loadsaved(this);

		Intent i = new Intent(getApplication(), Mappa.class);
		startActivity(i);
		finish();
	}
}
