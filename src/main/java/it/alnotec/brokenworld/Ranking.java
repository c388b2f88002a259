/*
 * Shows the player's nick and trophy counts over the shared background, totals them into carats,
 * and links to the TopUsers list. onResume rebuilds the screen from BrokenWorld.user on each
 * return. onStart and onStop keep Countly's session in step with the activity.
 */
package it.alnotec.brokenworld;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

public class Ranking extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    this.setContentView(R.layout.ranking);
	    
	}

	@Override
	public void onStart() {
	    super.onStart();
	    Countly.sharedInstance().onStart();
	}

	@Override
	public void onStop() {
		Countly.sharedInstance().onStop();
	    super.onStop();
	}
	    
	/**
	 * Background failures are caught as both Exception and Error, shown in a toast and recorded as
	 * a Countly event, so the rest of the screen still fills in.
	 */
	@Override
    public void onResume() {
		super.onResume();
		
		try{
			// sfondo
    		ImageView sfondo=(ImageView) findViewById(R.id.sfondo);
    		sfondo.setImageBitmap(GameManager.getResizedBitmap(getResources(),R.drawable.interfaccia));
	    	// FIT_XY stretches the background to fill the ImageView regardless of aspect ratio.
	    	sfondo.setScaleType(ImageView.ScaleType.FIT_XY);
    	}catch(Exception e){
	    	e.printStackTrace();
	    	Toast.makeText(this,getString(R.string.exception)+": "+e.getMessage(), Toast.LENGTH_LONG).show();
			Map<String, String> segmentation = new HashMap<String, String>();
			segmentation.put("Ranking", "onResume");
			Countly.sharedInstance().recordEvent("Exception", segmentation, 1);
			System.gc();
		} catch (Error er) {
            er.printStackTrace();
            Toast.makeText(this,getString(R.string.error)+": "+er.getMessage(), Toast.LENGTH_LONG).show();
            Map<String, String> segmentation = new HashMap<String, String>();
            segmentation.put("Ranking", "onResume");
            Countly.sharedInstance().recordEvent("Error", segmentation, 1);
            System.gc();
        }
		
		//nick
		TextView nick=(TextView)findViewById(R.id.nick); 
		nick.setTypeface(GameManager.tf);
		// An empty nick is shown as "Me..." so the field is never blank.
		String myname=BrokenWorld.user.getNick();
		if(myname.length()==0){
			myname="Me...";
		}
		nick.setText(myname);

		//Badge
		long diamanti,smeraldi,rubini,zaffiri,topazi,totcarati=0;
		// Turns true once any count is positive, and then decides between the carat total and the
		// no-trophy message.
		boolean trofeivinti=false;
		
		// diamanti
		diamanti=BrokenWorld.user.getDiamante5();
		// Each of the five counts follows the same pattern: a positive count shows its label plus
		// the number and adds weight × count to totcarati, and otherwise its whole row is hidden.
		if(diamanti>0){
			TextView diamante5medals=(TextView)findViewById(R.id.diamante5medals); 
			diamante5medals.setTypeface(GameManager.tf);
			diamante5medals.setText(getString(R.string.diamante5medals)+diamanti);
			trofeivinti=true;
			// The weights are 15, 10, 6, 3 and 1 in order, so 2 of this first count and 3 of the
			// last give 2×15 + 3×1 = 33 carats.
			totcarati+=(15*diamanti);
		}else{
			LinearLayout lldiamante5=(LinearLayout)findViewById(R.id.lldiamante5); 
			lldiamante5.setVisibility(View.GONE);
		}
		
		//smeraldi
		smeraldi=BrokenWorld.user.getSmeraldo4();
		if(smeraldi>0){
			TextView smeraldo4medals=(TextView)findViewById(R.id.smeraldo4medals); 
			smeraldo4medals.setTypeface(GameManager.tf);
			smeraldo4medals.setText(getString(R.string.smeraldo4medals)+smeraldi);
			trofeivinti=true;
			totcarati+=(10*smeraldi);
		}else{
			LinearLayout llsmeraldo4=(LinearLayout)findViewById(R.id.llsmeraldo4); 
			llsmeraldo4.setVisibility(View.GONE);
		}

		//Rubini
		rubini=BrokenWorld.user.getRubino3();
		if(rubini>0){
			TextView rubino3medals=(TextView)findViewById(R.id.rubino3medals); 
			rubino3medals.setTypeface(GameManager.tf);
			rubino3medals.setText(getString(R.string.rubino3medals)+rubini);
			trofeivinti=true;
			totcarati+=(6*rubini);
		}else{
			LinearLayout llrubino3=(LinearLayout)findViewById(R.id.llrubino3); 
			llrubino3.setVisibility(View.GONE);
		}

		// zaffiri
		zaffiri=BrokenWorld.user.getZaffiro2();
		if(zaffiri>0){
			TextView zaffiro2medals=(TextView)findViewById(R.id.zaffiro2medals); 
			zaffiro2medals.setTypeface(GameManager.tf);
			zaffiro2medals.setText(getString(R.string.zaffiro2medals)+zaffiri);
			trofeivinti=true;
			totcarati+=(3*zaffiri);
 
		}else{
			LinearLayout llzaffiro2=(LinearLayout)findViewById(R.id.llzaffiro2); 
			llzaffiro2.setVisibility(View.GONE);
		}
		
		// topazi
		topazi=BrokenWorld.user.getTopazio1();
		if(topazi>0){
			TextView topazio1medals=(TextView)findViewById(R.id.topazio1medals); 
			topazio1medals.setTypeface(GameManager.tf);
			topazio1medals.setText(getString(R.string.topazio1medals)+topazi);
			trofeivinti=true;
			totcarati+=(1*topazi);
		}else{
			LinearLayout lltopazio1=(LinearLayout)findViewById(R.id.lltopazio1); 
			lltopazio1.setVisibility(View.GONE);
		}
		
		
		TextView nessuntrofeo=(TextView)findViewById(R.id.nessuntrofeo); 
		TextView carati=(TextView)findViewById(R.id.carati); 
		carati.setTypeface(GameManager.tf);
		// Only one of the two texts stays visible: the carat total with its unit, or the no-trophy
		// message.
		if(trofeivinti){
			nessuntrofeo.setVisibility(View.GONE);
			carati.setText(getString(R.string.carativinti)+totcarati+" "+getString(R.string.kt));
		}else{
			nessuntrofeo.setVisibility(View.VISIBLE);
			nessuntrofeo.setTypeface(GameManager.tf);
			nessuntrofeo.setText(getString(R.string.nessuntrofeo));
			carati.setVisibility(View.GONE);
		}
	}
	
		
	
	/**
	 * Opens TopUsers with no transition animation and finishes this screen, so going back does not
	 * return here.
	 */
	public void onclickranking(View v){
		Intent i=new Intent(getApplication(),TopUsers.class);
		startActivity(i);
    	overridePendingTransition(0, 0);
    	finish();    		
	}
	
}
