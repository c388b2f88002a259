/*
 * Shows one tutorial image before a single-player level and then starts the game on that level.
 * The level number comes from the launching intent's "level" extra, and the image chosen depends
 * on whether that level has blockmovement set. Countly session tracking follows the screen's start
 * and stop.
 */
package it.alnotec.brokenworld;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

public class Help1 extends Activity {
	int level;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help1);
    }

	@Override
	public void onStart(){
	  super.onStart();
      Countly.sharedInstance().onStart();
	}

	@Override
	public void onStop(){
	  Countly.sharedInstance().onStop();
      super.onStop();
	}
	  
	@Override
	public void onResume() {
   super.onResume();
   // The launching intent must carry extras, and getInt returns 0 when "level" is missing. The
   // value is read again on every resume.
   level = getIntent().getExtras().getInt("level");
   try {
    ImageView help1background=(ImageView)findViewById(R.id.help1background);	
    // level is used as an index into GameManager.levels. An out-of-range value throws and is shown
    // as a toast by the catch below.
    if (GameManager.levels.get(level).blockmovement) help1background.setImageBitmap(GameManager.getResizedBitmap(getResources(),R.drawable.tutorial1));
	else help1background.setImageBitmap(GameManager.getResizedBitmap(getResources(),R.drawable.tutorial2));
   } catch (Exception e) {e.printStackTrace();Toast.makeText(this, this.getString(R.string.exception) +": "+e.getMessage(), Toast.LENGTH_LONG).show(); Map<String, String> map = new HashMap<String, String>();map.put("Help1","onResume");Countly.sharedInstance().recordEvent("Exception", map, 1);System.gc();
   } catch (Error er) {er.printStackTrace();Toast.makeText(this,this.getString(R.string.error) +": "+er.getMessage(),Toast.LENGTH_LONG).show();Map<String, String> map = new HashMap<String, String>();map.put("Help1","onResume");Countly.sharedInstance().recordEvent("Error",     map, 1);System.gc();}  
	}  
	

	/**
	 * Passes the same level on with singleplayer set to true, then finish closes this screen so it
	 * does not stay beneath the game.
	 */
	public void clickstart(View v) {
		Intent i = new Intent(this.getApplication(),MainGame.class);
	    i.putExtra("level", level);
	    i.putExtra("singleplayer", true);
	    startActivity(i); 
	    finish();
	}
	
}
