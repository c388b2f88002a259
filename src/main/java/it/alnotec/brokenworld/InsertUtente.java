package it.alnotec.brokenworld;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ly.count.android.api.Countly;

/**
 * Asks the player who holds the citadel key for a nick, stores it, uploads the player to the
 * server and then opens the challenge map.
 */
public class InsertUtente extends Activity {
	EditText editnick;
	Button buttonok;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insertutente);
		editnick=(EditText)findViewById(R.id.editnick);
		buttonok=(Button)findViewById(R.id.buttonok);
		editnick.setTypeface(GameManager.tf);
		buttonok.setTypeface(GameManager.tf);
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

	public void clickok(View v) {
		String nick=editnick.getText().toString().trim();
		if(nick.length()==0) {
			Toast.makeText(this, getString(R.string.insertutentenickvuoto), Toast.LENGTH_LONG).show();
			return;
		}
		BrokenWorld.user.setNick(this, nick);
		// The button stays off while the upload runs, so one tap uploads once.
		buttonok.setEnabled(false);
		// The upload does network I/O: it runs in its own thread and the result goes back to the
		// UI thread.
		new Thread() {
			public void run() {
				final boolean ok=BrokenWorld.user.uploadtrofeibaas(InsertUtente.this);
				runOnUiThread(new Runnable() {
					public void run() {
						if(ok) {
							Intent i=new Intent(getApplication(),MappaChallenge.class);
							startActivity(i);
							finish();
						} else {
							buttonok.setEnabled(true);
							Toast.makeText(InsertUtente.this, getString(R.string.sfidaerroreconnessione), Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}.start();
	}
}
