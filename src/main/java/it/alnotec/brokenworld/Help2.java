/*
 * Shows a third tutorial image with a check box that turns off future help, then starts the game
 * on the level passed in. The level is read once when the screen is created, and the box is read
 * only when the start button is pressed. Countly session tracking follows the screen's start and
 * stop.
 */
package it.alnotec.brokenworld;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

public class Help2 extends Activity {
	int level;
	CheckBox checkBox1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help2);
	    level = getIntent().getExtras().getInt("level");
		checkBox1=(CheckBox)findViewById(R.id.checkBox1);
		// Applies the shared font held by GameManager to the check box label.
		checkBox1.setTypeface(GameManager.tf);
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
    try {
     ImageView help2background=(ImageView)findViewById(R.id.help2background);	 
     help2background.setImageBitmap(GameManager.getResizedBitmap(getResources(),R.drawable.tutorial3 ));
    } catch (Exception e) {e.printStackTrace();Toast.makeText(this, this.getString(R.string.exception) +": "+e.getMessage(), Toast.LENGTH_LONG).show(); Map<String, String> map = new HashMap<String, String>();map.put("Help2","onResume");Countly.sharedInstance().recordEvent("Exception", map, 1);System.gc();
    } catch (Error er) {er.printStackTrace();Toast.makeText(this,this.getString(R.string.error) +": "+er.getMessage(),Toast.LENGTH_LONG).show();Map<String, String> map = new HashMap<String, String>();map.put("Help2","onResume");Countly.sharedInstance().recordEvent("Error",     map, 1);System.gc();}  
	}
    
    
	public void clickstart(View v) {
		// Only a checked box writes the preference. An unchecked box leaves any stored SHOWHELP
		// value as it is and never sets it back to true.
		if (checkBox1.isChecked()) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("SHOWHELP",false);
				// commit writes synchronously, so the choice is stored before the game screen is
				// launched.
				editor.commit();
		} 	
		// Same hand-off as Help1: the level is forwarded with singleplayer set to true, and this
		// screen closes.
		Intent i = new Intent(this.getApplication(),MainGame.class);
	    i.putExtra("level", level);
	    i.putExtra("singleplayer", true);
	    startActivity(i); 
	    finish();
	}
	
}
