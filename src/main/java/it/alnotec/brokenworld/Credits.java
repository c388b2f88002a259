/*
 * Opens outside links, a mail composer and a rating prompt from taps on the credits picture, and
 * logs each tap and each failure to Countly. Each tap handler follows the same steps: it checks
 * and sets clickvalido, records an "Entrato in ..." event, builds an Intent and starts it. On
 * failure it shows a toast and records an Exception or Error event. The rating prompt also writes
 * to the default shared preferences, either a "votato" flag or a new "firststartmillis" time,
 * while Countly sessions follow onStart and onStop.
 */
package it.alnotec.brokenworld;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

/**
 * Credits screen. Touch areas in CreditsView call the click methods here. clickvalido lets only
 * one of them act until the activity resumes again, or until its launch fails or the vote dialog
 * is closed.
 */
public class Credits extends Activity{
	
	/**
	 * Rebuilt on every resume; it calls back into the click methods below through its context, so
	 * it must be created with this activity.
	 */
	CreditsView creditsview;
	boolean clickvalido;
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Reset before the view is rebuilt, so returning from a browser, mail app or store makes
		// touches work again; a handler whose launch succeeded leaves the flag set until here.
		clickvalido=false;
		// A new view each time means its surfaceChanged loads the background and mask again.
		creditsview = new CreditsView(this);
		setContentView(creditsview);
	}
   
	@Override
	public void onStart() 
	{
		super.onStart();
		// Paired with the call in onStop so Countly tracks the time this screen is visible.
		Countly.sharedInstance().onStart();
	}
	   
	@Override
	public void onStop()
	{
		Countly.sharedInstance().onStop();     
	   	super.onStop();
	}

	public void clickwebio()
	{
		// Only one tap acts while the external app opens; the flag is cleared again on resume or
		// when no app can open the link.
		if (!clickvalido)
		{
			clickvalido=true;
			// The segmentation map carries only a constant pair; the event name alone tells which
			// link was tapped.
			Map<String, String> segmentation = new HashMap<String, String>();
			segmentation.put("Android", "Android");
			Countly.sharedInstance().recordEvent("Entrato in LinkAUTORE", segmentation, 1);
			try
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://author.example"));
				// startActivity throws ActivityNotFoundException when no installed app can view
				// the URI, and that lands in the Exception branch below.
				startActivity(browserIntent);	
			}
			catch (Exception e)
			{
				e.printStackTrace();
				clickvalido=false;
				// The text is the localized message, a colon and the exception's own message; a
				// null message shows as "null" through string concatenation.
				Toast.makeText(Credits.this, getString(R.string.openurlproblem) + ": "+e.getMessage(), Toast.LENGTH_LONG).show();
				Map<String, String> segmentationa = new HashMap<String, String>();
				segmentationa.put("ActivityCredits", "onclicklinkautore");
				Countly.sharedInstance().recordEvent("ExceptionAuthor", segmentationa, 1);
			}
			catch (Error er)
			{
				er.printStackTrace();
				Toast.makeText(Credits.this, getString(R.string.openurlproblem) + ": "+er.getMessage(), Toast.LENGTH_LONG).show();
				Map<String, String> segmentationa = new HashMap<String, String>();
				segmentationa.put("ActivityCredits", "onclicklinkautore");
				Countly.sharedInstance().recordEvent("ErrorAuthor", segmentationa, 1);
			}
		}
	}
	
	public void clickwebgrafico()
	{
		if (!clickvalido)
		{
			clickvalido=true;
			Map<String, String> segmentation = new HashMap<String, String>();
			segmentation.put("Android", "Android");
			Countly.sharedInstance().recordEvent("Entrato in LinkGRAFICO", segmentation, 1);

			try
			{
				// Same steps as clickwebio with a second link and its own event names, so failures
				// of each link can be told apart in the analytics.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://artist.example/portfolio"));
				startActivity(browserIntent);		
			}
			catch (Exception e)
			{
				e.printStackTrace();
				clickvalido=false;
				Toast.makeText(Credits.this, getString(R.string.openurlproblem) + ": "+e.getMessage(), Toast.LENGTH_LONG).show();
				Map<String, String> segmentationa = new HashMap<String, String>();
				segmentationa.put("ActivityCredits", "onclicklinkgrafico");
				Countly.sharedInstance().recordEvent("ExceptionGrafico", segmentationa, 1);
			}
			catch (Error er)
			{
				er.printStackTrace();
				Toast.makeText(Credits.this, getString(R.string.openurlproblem) + ": "+er.getMessage(), Toast.LENGTH_LONG).show();
				Map<String, String> segmentationa = new HashMap<String, String>();
				segmentationa.put("ActivityCredits", "onclicklinkgrafico");
				Countly.sharedInstance().recordEvent("ErrorGrafico", segmentationa, 1);
			}
		}
	}
	
	public void clickwebmia()
	{
		if (!clickvalido)
		{
			clickvalido=true;
			Map<String, String> segmentation = new HashMap<String, String>();
			segmentation.put("Android", "Android");
			Countly.sharedInstance().recordEvent("Entrato in LinkMIA", segmentation, 1);

			try
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://studio.example"));
				startActivity(browserIntent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				clickvalido=false;
				// The two handlers for the studio links use the openmiaurlproblem text in their
				// toasts instead of openurlproblem.
				Toast.makeText(Credits.this, getString(R.string.openmiaurlproblem) + ": "+e.getMessage(), Toast.LENGTH_LONG).show();
				Map<String, String> segmentationa = new HashMap<String, String>();
				segmentationa.put("ActivityCredits", "onclicklinkmia");
				Countly.sharedInstance().recordEvent("ExceptionMia", segmentationa, 1);
			}
			catch (Error er)
			{
				er.printStackTrace();
				Toast.makeText(Credits.this, getString(R.string.openmiaurlproblem) + ": "+er.getMessage(), Toast.LENGTH_LONG).show();
				Map<String, String> segmentationa = new HashMap<String, String>();
				segmentationa.put("ActivityCredits", "onclicklinkmia");
				Countly.sharedInstance().recordEvent("ErrorMia", segmentationa, 1);
			}
		}
	}
	
	public void clickwebdisclaimer()
	{
		if (!clickvalido)
		{
			clickvalido=true;
			Map<String, String> segmentation = new HashMap<String, String>();
			segmentation.put("Android", "Android");
			Countly.sharedInstance().recordEvent("Entrato in LinkMIADISCLAIMER", segmentation, 1);

			try
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://studio.example/app-disclaimer/"));
				startActivity(browserIntent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				clickvalido=false;
				Toast.makeText(Credits.this, getString(R.string.openmiaurlproblem) + ": "+e.getMessage(), Toast.LENGTH_LONG).show();
				Map<String, String> segmentationa = new HashMap<String, String>();
				segmentationa.put("ActivityCredits", "onclicklinkmiadisclaimer");
				Countly.sharedInstance().recordEvent("ExceptionDisclaimer", segmentationa, 1);
			}
			catch (Error er)
			{
				er.printStackTrace();
				Toast.makeText(Credits.this, getString(R.string.openmiaurlproblem) + ": "+er.getMessage(), Toast.LENGTH_LONG).show();
				Map<String, String> segmentationa = new HashMap<String, String>();
				segmentationa.put("ActivityCredits", "onclicklinkmiadisclaimer");
				Countly.sharedInstance().recordEvent("ErrorDisclaimer", segmentationa, 1);
			}
		}
	}
	
	public void clickmail()
	{
		if (!clickvalido)
		{
			clickvalido=true;
			Map<String, String> segmentation = new HashMap<String, String>();
			segmentation.put("Android", "Android");
			Countly.sharedInstance().recordEvent("Entrato in Scrivici", segmentation, 1);

			try
			{
				// ACTION_SEND with type text/plain lets the user pick any app that can share text;
				// the address, subject and title all come from string resources.
				Intent intent = new Intent(Intent.ACTION_SEND);
				// EXTRA_EMAIL expects a String array, so the single address is wrapped in one.
				intent.putExtra(Intent.EXTRA_EMAIL,new String[] { getString(R.string.mailindirizzo)});
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mailsubject));
				intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.mailsubject));
				intent.setType("text/plain");
				startActivity(intent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				clickvalido=false;
				Toast.makeText(Credits.this, getString(R.string.inviamailproblem) + ": "+e.getMessage(), Toast.LENGTH_LONG).show();
				Map<String, String> segmentationa = new HashMap<String, String>();
		       	// Here the key is "Credits" and the event names are the plain "Exception" and
		       	// "Error", the same names CreditsView uses, so the segmentation value is what
		       	// tells them apart.
		       	segmentationa.put("Credits", "onclickinviamail");
		       	Countly.sharedInstance().recordEvent("Exception", segmentationa, 1);
			}
			catch (Error er)
			{
				er.printStackTrace();
				Toast.makeText(Credits.this, getString(R.string.inviamailproblem) + ": "+er.getMessage(), Toast.LENGTH_LONG).show();
				Map<String, String> segmentationa = new HashMap<String, String>();
		       	segmentationa.put("Credits", "onclickinviamail");
		       	Countly.sharedInstance().recordEvent("Error", segmentationa, 1);
			}
		}
	}
	
	public void clickvota()
	{
		if (!clickvalido)
		{
			clickvalido=true;
			// Fetched before the dialog so both button listeners can write to it; final so the
			// anonymous classes can capture it.
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    	// Only cancel, the later button, and an OK whose store and web launches both fail
	    	// clear clickvalido; after a successful launch it stays set until onResume.
	    	new AlertDialog.Builder(this).setTitle(getString(R.string.votatitle)).setMessage(getString(R.string.votamsg)).setOnCancelListener(new DialogInterface.OnCancelListener()
	    	{
	    		// Back or a touch outside closes the dialog without a button, and touches work again.
	    		public void onCancel(DialogInterface dialog)
	    		{
	    			clickvalido=false;
	    		}
	    	}).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(DialogInterface dialog,int which)
	    		{
	    			SharedPreferences.Editor editor = preferences.edit();
	    			editor.putBoolean("votato", true);
	    			// commit writes synchronously, so the flag is stored before the store app
	    			// takes over the screen.
	    			editor.commit();
					Map<String, String> segmentation = new HashMap<String, String>();
					segmentation.put("Vota", "Si Volontario Android");
					Countly.sharedInstance().recordEvent("Vota", segmentation, 1);
					// The market: scheme opens the store app. If no app handles it, the web page
					// is opened instead, and without a browser either touches work again.
					Uri uri = Uri.parse("market://details?id="+ getPackageName());
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					try 
					{
						startActivity(goToMarket);
					}
					catch (ActivityNotFoundException e) 
					{
						try
						{
							// The web fallback uses the same package name, so both routes show
							// this app's page.
							startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
						}
						catch (ActivityNotFoundException e2)
						{
							Toast.makeText(Credits.this, getString(R.string.openurlproblem) + ": "+e2.getMessage(), Toast.LENGTH_LONG).show();
							clickvalido=false;
						}
					}
	    		}
	    	}).setNeutralButton(getString(R.string.votadopo),new DialogInterface.OnClickListener()
	    	{    		
	    		public void onClick(DialogInterface dialog,int which)
	    		{
					// Overwrites firststartmillis with the current time instead of setting votato,
					// so any reader of that key sees the moment of this tap.
					long firststartmillis=System.currentTimeMillis();
					SharedPreferences.Editor editor=preferences.edit();
		    		editor.putLong("firststartmillis",firststartmillis);	
		    		editor.commit();
		    		Map<String, String> segmentation = new HashMap<String, String>();
					segmentation.put("Vota", "Dopo Volontario Android");
					Countly.sharedInstance().recordEvent("Vota", segmentation, 1);
		    		// The user stays on this screen, so touches are enabled again right away.
		    		clickvalido=false;
	    		}
	    	}).show();
		}
	}
	
}
