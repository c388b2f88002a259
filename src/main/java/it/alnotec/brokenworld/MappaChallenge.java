/*
 * Runs the multiplayer challenge map. On each resume it either opens the new-badge screen or
 * builds a MappaChallengeView. clicklivello compares a tapped level with the current challenge
 * level to report its state or launch MainGame in multiplayer mode. Analytics sessions follow
 * onStart and onStop; sound effects are released on back, and the intro loop is stopped on pause.
 */
package it.alnotec.brokenworld;

import android.app.Activity;
import android.content.Intent;

import ly.count.android.api.Countly;

public class MappaChallenge extends Activity
{
	
	/**
	 * States returned by clicklivello; unlike the single-player map, there is no portal state.
	 */
	public static final int LIV_BLOCCATO=0;
	public static final int LIV_FATTO=1;
	public static final int LIV_ATTIVO=2;
	
	MappaChallengeView mappaview;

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
	
	
	@Override
	public void onResume()
	{
	  super.onResume();

	        // The badge screen opens without finishing this one; it clears the just-won list on
	        // pause, so the next resume builds the map.
	        if(GameManager.badgemanager.gettotjustwon()>0)
	        {
	        	//SLIDE ACHIVEMENTS CARDS
	        	Intent i=new Intent(getApplication(),MostraNuoviBadge.class);
       			startActivity(i);
	        }
	        else
	        {
	        	mappaview=new MappaChallengeView(this);
				setContentView(mappaview);
	        }
	}
    
    @Override
    public void onBackPressed()
    {
    	EffettiSonori.releaseeffetti();
    	super.onBackPressed();
    }
    
    @Override
    public void onPause()
    {
    	EffettiSonori.stopintroloop();
		super.onPause();
    }
	
	
	/**
	 * With current challenge level 5: tapping 3 returns LIV_FATTO; tapping 5 starts MainGame with
	 * singleplayer false and returns LIV_ATTIVO; tapping 6 returns LIV_BLOCCATO.
	 */
	public int clicklivello(int livelloclickato) // 0 bloccato, 1 fatto, 2 attivo
	{
		int currentunfinishedboard=-1;
		int evento=0;
		
		currentunfinishedboard=BrokenWorld.challenge.getCurrentChallengeLevel();
		if(livelloclickato<=currentunfinishedboard)
		{
			if(livelloclickato<currentunfinishedboard) //fatto
			{
				//livello completato
				//imposta stato livello dimostracompletato
				evento=LIV_FATTO;
			}
			else //attivo
			{
				//livello o finestra aperta al livello
				Intent i=new Intent(getApplication(),MainGame.class);
				i.putExtra("level",livelloclickato); // manda il livello che deve aprire l'altra finestra
				i.putExtra("singleplayer", false);
				startActivity(i);
				evento=LIV_ATTIVO;
			}

		}
		else //bloccato
		{
			//livello bloccato per via del challenge
			evento=LIV_BLOCCATO;
		}

		return evento;
			
	}
	
	
	
	
    
    public void clickstele()
    {
    	Intent i=new Intent(getApplication(),Credits.class);
    	startActivity(i);
    }
	
	public void clickstella()
    {
		Intent i=new Intent(getApplication(),TrofeiConsole.class);
    	startActivity(i);
    }
	
	
	
	
}
