/*
 * Shows the badges just won in a MostraNuoviBadgeView. On pause it clears the just-won list and
 * saves the badge manager, so the map activities stop sending the user here. Resume and pause
 * catch both Exception and Error, print them and log a Countly event instead of crashing. finito
 * releases sound effects and closes the screen.
 */
package it.alnotec.brokenworld;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

public class MostraNuoviBadge extends Activity 
{
	MostraNuoviBadgeView view;
	Context me;

	@Override
	public void onResume()
	{
		try
        {
            super.onResume();
            
            me=this;

			view=new MostraNuoviBadgeView(this);
	        setContentView(view);
        }catch(Exception e)
        {
            e.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("MostraNuoviBadge", "onResume");
            Countly.sharedInstance().recordEvent("Exception", segmentation, 1);
        }
        catch(Error er)
        {
            er.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("MostraNuoviBadge", "onResume");
            Countly.sharedInstance().recordEvent("Error", segmentation, 1);
        }
	}
	
	@Override
	public void onPause()
    {
    	try
        {
            // Mappa and MappaChallenge check this list on resume to decide whether to open this
            // screen; it is emptied before saving.
            GameManager.badgemanager.emptyJustWonList();
            GameManager.badgemanager.save(this);
        }catch(Exception e)
        {
            e.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("MostraNuoviBadge", "onPause");
            Countly.sharedInstance().recordEvent("Exception", segmentation, 1);
        }
        catch(Error er)
        {
            er.printStackTrace();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("MostraNuoviBadge", "onPause");
            Countly.sharedInstance().recordEvent("Error", segmentation, 1);
        }
    	// super.onPause is called after the try, so it still runs when clearing or saving fails.
    	super.onPause();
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
