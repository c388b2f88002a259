/*
 * Keeps one lazily created MediaPlayer per game sound in static fields and plays a sound only
 * while the shared soundenabled flag equals SOUND_ON. Each play method builds its player on first
 * use, skips the start if that player is already playing, and sets volume and looping before
 * starting it. initsoundenabledstatus loads the flag from the default shared preferences, and
 * togglesound flips it, either starting the background loop or freeing every player through
 * releaseeffetti. A released field is set back to null, so the next play call builds a fresh
 * player. Failures in the play, stop and release methods are caught, printed and reported as
 * Countly events tagged with the method name.
 */
package it.alnotec.brokenworld;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

/**
 * All members are static, so the players and the flag are shared by every screen that calls into
 * this class without any instance.
 */
public class EffettiSonori {
	
	  /**
	   * Created and started looping by playintroloop. It is cleared either by the completion
	   * listener that stopintroloop installs or by releaseeffetti.
	   */
	  public static MediaPlayer intro=null;
	  public static MediaPlayer winlivello=null;
	  public static MediaPlayer consegnatrofeo=null;
	  public static MediaPlayer usohelp=null;
	  /**
	   * Looping music started by playbackgroundloop, at volume 0.7.
	   */
	  public static MediaPlayer background=null; 
	  public static MediaPlayer movimento=null;
	  /**
	   * The four rotation players rotazione0 to rotazione3 are used in turn by playrotazione, as
	   * chosen by idlastrotazione.
	   */
	  public static MediaPlayer rotazione0=null;
	  public static MediaPlayer rotazione1=null;
	  public static MediaPlayer rotazione2=null;
	  public static MediaPlayer rotazione3=null;
	  public static MediaPlayer goccia=null;
	  /**
	   * Number of the rotation player used last, from 0 to 3. initsoundenabledstatus resets it to
	   * 0, so the first playrotazione call after that uses rotazione1.
	   */
	  private static int idlastrotazione=0;
	  /**
	   * Preference key under which the on or off value is stored as an int.
	   */
	  private final static String SOUNDENABLED="SOUNDENABLED";
	  public final static int SOUND_ON  =  1;
	  public final static int SOUND_OFF =  0;
      public final static int SOUND_UNKNOWN =  -1;
	  /**
	   * Starts as SOUND_ON until initsoundenabledstatus reads the stored value. The play methods
	   * need exactly SOUND_ON, while togglesound treats any value other than SOUND_OFF as on.
	   */
	  public static int soundenabled=  SOUND_ON;

	  /**
	   * Should run before any play call so the stored choice applies. When the key was never
	   * written, getInt falls back to SOUND_ON.
	   */
	  public static void initsoundenabledstatus(Context c) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
			soundenabled=pref.getInt(SOUNDENABLED, SOUND_ON);
			idlastrotazione=0;
	  }
	  
	  /**
	   * Flips the flag and persists it in a single editor session.
	   */
	  public static void togglesound(Context c) {
		  SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		  SharedPreferences.Editor editor = pref.edit();
		  if (soundenabled==SOUND_OFF) {
			  // The flag must be set before playbackgroundloop runs, because that method returns
			  // without playing while the flag is not SOUND_ON.
			  soundenabled=SOUND_ON;
			  editor.putInt(SOUNDENABLED, SOUND_ON);
			  playbackgroundloop(c);
		  }
		  else {
			  soundenabled=SOUND_OFF;
			  editor.putInt(SOUNDENABLED, SOUND_OFF);
			  // Turning off stops and frees every player, including the intro and background
			  // loops, so all sound ends at once.
			  releaseeffetti();
		  } 
		  // commit writes synchronously, so the new value is stored before this method returns.
		  editor.commit();
	  }
	  
	  public static void playwinlivello(Context c) {
		  try {
		  if (soundenabled==SOUND_ON) {
		   // MediaPlayer.create returns an already prepared player, or null if creation fails. A
		   // null then throws at isPlaying and is caught below.
		   if (winlivello==null) winlivello=MediaPlayer.create(c, R.raw.winlivello);
		   // A repeat call while this sound is still playing is ignored rather than restarting it.
		   if (!winlivello.isPlaying()) {
			   winlivello.setVolume(0.3f, 0.3f);
			   winlivello.start();
		   }
		  }
		  } catch (Exception e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "playwinlivello");try{Countly.sharedInstance().recordEvent("Exception", map, 1);}catch (Exception e1){}} catch (Error er) {er.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "playwinlivello");try{Countly.sharedInstance().recordEvent("Error",     map, 1);}catch (Exception e)  {}}
	  }
	  
	  public static void playgoccia(Context c) {
		  try {
		  if (soundenabled==SOUND_ON) {
		   if (goccia==null) goccia=MediaPlayer.create(c, R.raw.goccia);
		   if (!goccia.isPlaying()) {
			   // Played at full volume, unlike the other effects.
			   goccia.setVolume(1f,1f);
			   goccia.start();
		   }
		  }
		  } catch (Exception e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "playgoccia");try{Countly.sharedInstance().recordEvent("Exception", map, 1);}catch (Exception e1){}} catch (Error er) {er.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "playgoccia");try{Countly.sharedInstance().recordEvent("Error",     map, 1);}catch (Exception e)  {}}
	  }
	  
	  public static void playconsegnatrofeo(Context c) {
		  try {
		   if (soundenabled==SOUND_ON) {
			if (consegnatrofeo==null) consegnatrofeo=MediaPlayer.create(c, R.raw.consegnatrofeo);
			// No setVolume call here, so this effect plays at the player's default volume.
			if (!consegnatrofeo.isPlaying()) consegnatrofeo.start();
		   }
		  } catch (Exception e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "playconsegnatrofeo");try{Countly.sharedInstance().recordEvent("Exception", map, 1);}catch (Exception e1){}} catch (Error er) {er.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "playconsegnatrofeo");try{Countly.sharedInstance().recordEvent("Error",     map, 1);}catch (Exception e)  {}}
	  }

	  public static void playusohelp(Context c) {
		  try {
			  if (soundenabled==SOUND_ON) {
			   if (usohelp==null) usohelp=MediaPlayer.create(c, R.raw.usohelp);
			   if (!usohelp.isPlaying()) {
				   usohelp.setVolume(0.5f, 0.5f);
				   usohelp.start();
			   }
			  }
		  } catch (Exception e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "playusohelp");try{Countly.sharedInstance().recordEvent("Exception", map, 1);}catch (Exception e1){}} catch (Error er) {er.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "playusohelp");try{Countly.sharedInstance().recordEvent("Error",     map, 1);}catch (Exception e)  {}}
	  }
	  
	  public static void playmovimento(Context c) {
		    try {
			if (soundenabled==SOUND_ON) {
			 if (movimento==null) movimento=MediaPlayer.create(c, R.raw.movimento);
			 if (!movimento.isPlaying()) {
				 movimento.setVolume(0.5f, 0.5f);
				 movimento.start();
			 }
			}
		  } catch (Exception e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "playmovimento");try{Countly.sharedInstance().recordEvent("Exception", map, 1);}catch (Exception e1){}} catch (Error er) {er.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "playmovimento");try{Countly.sharedInstance().recordEvent("Error",     map, 1);}catch (Exception e)  {}}
	   }
	  
	  /**
	   * Cycles through the four rotation sounds. From idlastrotazione 0 it plays rotazione1 and
	   * stores 1, then the next calls play rotazione2, then rotazione3, then the default branch
	   * plays rotazione0 and stores 0, and the cycle rotazione1, 2, 3, 0 repeats.
	   */
	  public static void playrotazione(Context c) {
			 try {
		     if (soundenabled==SOUND_ON) {
		      switch(idlastrotazione) { 
	          // The index moves on before the player is created or checked. A player that is still
	          // busy is skipped, but the next call still goes to the following sound.
	          case 0: idlastrotazione=1; 
	           	  if (rotazione1==null) rotazione1=MediaPlayer.create(c, R.raw.rotazione1);
	       	      if (!rotazione1.isPlaying()) {
	       		    rotazione1.setVolume(0.5f, 0.5f); 
	       		    rotazione1.start();
	       	      }
	           	  break;
	          case 1: idlastrotazione=2; 
	           	  if (rotazione2==null) rotazione2=MediaPlayer.create(c, R.raw.rotazione2);
	       	      if (!rotazione2.isPlaying()) {
	       		    rotazione2.setVolume(0.5f, 0.5f);
	       		    rotazione2.start();
	       	      }
	           	  break;
	          case 2: idlastrotazione=3; 
	           	  if (rotazione3==null) rotazione3=MediaPlayer.create(c, R.raw.rotazione3);
	       	      if (!rotazione3.isPlaying()) {
	       		    rotazione3.setVolume(0.5f, 0.5f);
	       		    rotazione3.start();
	       	      }
	           	  break;
	          // Reached when idlastrotazione is 3 or holds any value outside 0 to 2, and it brings
	          // the cycle back to 0.
	          default: idlastrotazione=0; 
	           	   if (rotazione0==null) rotazione0=MediaPlayer.create(c, R.raw.rotazione0);
	       	       if (!rotazione0.isPlaying()) {
	       		     rotazione0.setVolume(0.5f, 0.5f);
	       		     rotazione0.start();
	       	       }
	           	   break; 
		      }
		     }
			 } catch (Exception e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "playrotazione");try{Countly.sharedInstance().recordEvent("Exception", map, 1);}catch (Exception e1){}} catch (Error er) {er.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "playrotazione");try{Countly.sharedInstance().recordEvent("Error",     map, 1);}catch (Exception e)  {}} 
		 }
	  
	  
	  /**
	   * Switches from intro music to game music, and does nothing while sound is off.
	   */
	  public static void playbackgroundloop(Context c) {
		 try {
		  if (soundenabled==SOUND_ON) {
		   // The intro is not cut here. It stops looping and releases itself when its current pass
		   // ends, so the two tracks can overlap briefly.
		   stopintroloop();
		   if (background==null) background=MediaPlayer.create(c, R.raw.background);
	       if (!background.isPlaying()) {
	    	   background.setVolume(0.7f,0.7f);
	    	   // Looping keeps the music going until releaseeffetti stops it.
	    	   background.setLooping(true);
	    	   background.start();
	       }
		  }
		 } catch (Exception e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "playbackgroundloop");try{Countly.sharedInstance().recordEvent("Exception", map, 1);}catch (Exception e1){}} catch (Error er) {er.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "playbackgroundloop");try{Countly.sharedInstance().recordEvent("Error",     map, 1);}catch (Exception e)  {}}
	  }
	  
	  /**
	   * Lets the intro end on its own instead of stopping it. When it is playing, looping is
	   * switched off and a listener frees the player at the end of the pass. When it is not
	   * playing, looping keeps its setting and the listener runs only if the player later
	   * completes.
	   */
	  public static void stopintroloop() {
		if (intro!=null) { 
		 try {	
			if (intro.isPlaying()) intro.setLooping(false);
			intro.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
				  try {
					// Reset before release matches the order in releaseeffetti. Clearing the field
					// lets a later playintroloop create a new intro player.
					intro.reset();
				    intro.release();
				    intro=null;
				  } catch (Exception e) {} catch (Error er) {}
				}
			}); // stoppa alla fine dell'intro
		 } catch (Exception e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "stopintroloop");try{Countly.sharedInstance().recordEvent("Exception", map, 1);}catch (Exception e1){}} catch (Error e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "stopintroloop");try{Countly.sharedInstance().recordEvent("Error",     map, 1);}catch (Exception e1)  {}}
		}
	  }
	  
	  /**
	   * Starts the looping intro music at volume 0.6. A call while the intro is already playing
	   * changes nothing.
	   */
	  public static void playintroloop(Context c) {
		  try {
		  if (soundenabled==SOUND_ON) {
		   if (intro==null) intro=MediaPlayer.create(c, R.raw.intro);
	       if (!intro.isPlaying()) {
	    	   intro.setVolume(0.6f, 0.6f);
	    	   intro.setLooping(true);
	    	   intro.start();
	       }
		  }
		  } catch (Exception e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "playintroloop");try{Countly.sharedInstance().recordEvent("Exception", map, 1);}catch (Exception e1){}} catch (Error er) {er.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "playintroloop");try{Countly.sharedInstance().recordEvent("Error",     map, 1);}catch (Exception e)  {}}
	  }	  
	  
	  /**
	   * Stops and frees all eleven players. It is used when sound is turned off and can be called
	   * again safely, because each player is handled only while its field is non-null.
	   */
	  public  static void releaseeffetti() {
		  //rilascia miei suoni
		  if (winlivello!=null) {
		   // Each player has its own try, so one failed release does not stop the rest from being
		   // freed. The tags releaseeffetti1 to releaseeffetti11 show in the report which player
		   // failed.
		   try {
		    // stop is called only on a playing player. reset then release follow, and release
		    // frees the underlying media resources.
		    if (winlivello.isPlaying()) winlivello.stop();
		    winlivello.reset();
		    winlivello.release();
		   } catch (Exception e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "releaseeffetti1");try{Countly.sharedInstance().recordEvent("Exception", map, 1);}catch (Exception e1){}} catch (Error e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "releaseeffetti1");try{Countly.sharedInstance().recordEvent("Error",     map, 1);}catch (Exception e1)  {}}
		   // The field is cleared after the try, so it becomes null even if release threw, and a
		   // later play call builds a new player.
		   winlivello=null;
		  }
		  if (consegnatrofeo!=null) {
		   try {
		    if (consegnatrofeo.isPlaying()) consegnatrofeo.stop();
		    consegnatrofeo.reset();
		    consegnatrofeo.release();
		   } catch (Exception e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "releaseeffetti2");try{Countly.sharedInstance().recordEvent("Exception", map, 1);}catch (Exception e1){}} catch (Error e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "releaseeffetti2");try{Countly.sharedInstance().recordEvent("Error",     map, 1);}catch (Exception e1)  {}}
		   consegnatrofeo=null;
		  }
		  if (usohelp!=null) {
		   try {
		    if (usohelp.isPlaying()) usohelp.stop();
		    usohelp.reset();
		    usohelp.release();
		   } catch (Exception e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "releaseeffetti3");try{Countly.sharedInstance().recordEvent("Exception", map, 1);}catch (Exception e1){}} catch (Error e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "releaseeffetti3");try{Countly.sharedInstance().recordEvent("Error",     map, 1);}catch (Exception e1)  {}}  
		   usohelp=null;
		  }
		  if (movimento!=null) {
		   try {
		    if (movimento.isPlaying()) movimento.stop();
		    movimento.reset();
		    movimento.release();
		   } catch (Exception e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "releaseeffetti4");try{Countly.sharedInstance().recordEvent("Exception", map, 1);}catch (Exception e1){}} catch (Error e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "releaseeffetti4");try{Countly.sharedInstance().recordEvent("Error",     map, 1);}catch (Exception e1)  {}}
		   movimento=null;
		  }
		  if (rotazione1!=null) {
		   try {
		    if (rotazione1.isPlaying()) rotazione1.stop();
		    rotazione1.reset();
		    rotazione1.release();
		   } catch (Exception e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "releaseeffetti5");try{Countly.sharedInstance().recordEvent("Exception", map, 1);}catch (Exception e1){}} catch (Error e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "releaseeffetti5");try{Countly.sharedInstance().recordEvent("Error",     map, 1);}catch (Exception e1)  {}}
		   rotazione1=null;
		  }
		  if (rotazione2!=null) {
		   try {
		    if (rotazione2.isPlaying()) rotazione2.stop();
		    rotazione2.reset();
		    rotazione2.release();
		   } catch (Exception e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "releaseeffetti6");try{Countly.sharedInstance().recordEvent("Exception", map, 1);}catch (Exception e1){}} catch (Error e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "releaseeffetti6");try{Countly.sharedInstance().recordEvent("Error",     map, 1);}catch (Exception e1)  {}}
		   rotazione2=null;
		  }
		  if (rotazione0!=null) {
		   try {
		    if (rotazione0.isPlaying()) rotazione0.stop();
		    rotazione0.reset();
		    rotazione0.release();
		   } catch (Exception e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "releaseeffetti10");try{Countly.sharedInstance().recordEvent("Exception", map, 1);}catch (Exception e1){}} catch (Error e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "releaseeffetti10");try{Countly.sharedInstance().recordEvent("Error",     map, 1);}catch (Exception e1)  {}}
		   rotazione0=null;
		  }
		  if (rotazione3!=null) {
		   try {
		    if (rotazione3.isPlaying()) rotazione3.stop();
		    rotazione3.reset();
		    rotazione3.release();
		   } catch (Exception e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "releaseeffetti11");try{Countly.sharedInstance().recordEvent("Exception", map, 1);}catch (Exception e1){}} catch (Error e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "releaseeffetti11");try{Countly.sharedInstance().recordEvent("Error",     map, 1);}catch (Exception e1)  {}}
		   rotazione3=null;
		  }
		  if (background!=null) {
		   try {
		    if (background.isPlaying()) background.stop();
		    background.reset();
		    background.release();
		   } catch (Exception e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "releaseeffetti7");try{Countly.sharedInstance().recordEvent("Exception", map, 1);}catch (Exception e1){}} catch (Error e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "releaseeffetti7");try{Countly.sharedInstance().recordEvent("Error",     map, 1);}catch (Exception e1)  {}}
		   background=null;
		  }
        // Unlike stopintroloop, this stops the intro at once instead of waiting for its pass to
        // end.
        if (intro!=null) {
		   try {
		    if (intro.isPlaying()) intro.stop();
		    intro.reset();
		    intro.release();
		   } catch (Exception e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "releaseeffetti8");try{Countly.sharedInstance().recordEvent("Exception", map, 1);}catch (Exception e1){}} catch (Error e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "releaseeffetti8");try{Countly.sharedInstance().recordEvent("Error",     map, 1);}catch (Exception e1)  {}}
		   intro=null;
		  }
	      // goccia is released last; each block is independent of the others, so order matters
	      // only for which players are freed before a failure is reported.
	      if (goccia!=null) {
			   try {
			    if (goccia.isPlaying()) goccia.stop();
			    goccia.reset();
			    goccia.release();
			   } catch (Exception e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "releaseeffetti9");try{Countly.sharedInstance().recordEvent("Exception", map, 1);}catch (Exception e1){}} catch (Error e) {e.printStackTrace();Map<String, String> map = new HashMap<String, String>();map.put("EffettiSonori", "releaseeffetti9");try{Countly.sharedInstance().recordEvent("Error",     map, 1);}catch (Exception e1)  {}}
			   goccia=null;
			  }
		  
	  }
}
