/*
 * MainGame is the activity that runs one level of MainGameView. The level comes from the intent
 * extras "level" and "singleplayer", and single-player and challenge mode save progress and report
 * to Countly differently. A banner and an interstitial ad run only when
 * BrokenWorld.user.isIscritto() is false. A purchase of the help item runs as a chain of
 * asynchronous callbacks: showpurchasehelprequest, starthelpbuy, helper setup, inventory query,
 * consume of any old purchase, the purchase flow, and then mPurchaseFinishedListener. The
 * buyhelpcalled and wincalled flags stop that chain and win() from running twice.
 */
package it.alnotec.brokenworld;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import it.alnotec.brokenworld.util.IabHelper;
import it.alnotec.brokenworld.util.IabResult;
import it.alnotec.brokenworld.util.Inventory;
import it.alnotec.brokenworld.util.Purchase;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

import org.OpenUDID.OpenUDID_manager;

public class MainGame extends Activity{
	/**
	 * Holds this activity so the anonymous ad listeners can reach it. It is set at the start of
	 * onCreate.
	 */
	public MainGame me;
	MainGameView maingameview;
	/**
	 * This is read from the intent, but in single-player mode win() replaces it with the user's
	 * current world level.
	 */
	int level;
	/**
	 * Set once by win(). It keeps win() from running again and stops onPause from saving an
	 * unfinished status over the finished one.
	 */
	boolean wincalled;
	boolean singleplayer;
	/**
	 * Starts false in onCreate and becomes true when the banner's onAdClosed fires.
	 */
	boolean cliccatoad;
 	private InterstitialAd interstitial;
 	protected AdView adView;
	protected AdRequest adRequest;
	/**
	 * Blocks further purchase requests while one is in progress. Only onCreate and the OK button
	 * of an alert dialog set it back to false.
	 */
	boolean buyhelpcalled;
	/**
	 * Start of the current play span. onCreate and onResume reset it, and onPause turns the
	 * elapsed time into badge progress.
	 */
	long starttimemillis;
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Countly's onStart and onStop are paired with the activity's own start and stop.
	    Countly.sharedInstance().onStart();
	}

	@Override
	public void onStop() {
	    Countly.sharedInstance().onStop();
	    super.onStop();
	}
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    adView.destroy();
		// mHelper exists only after starthelpbuy has run, so it is null-checked here.
		if(mHelper != null) 
			mHelper.dispose();
		mHelper = null;
	}
	IabHelper mHelper;
	/**
	 * Request code passed to launchPurchaseFlow. onActivityResult lets the helper match results
	 * against it.
	 */
	static final int RC_REQUEST = 10001;
	void complain(String message){
		// The helper's message is placed between the buyerror and buyerror2 strings.
		alert(getString(R.string.buyerror) + message + getString(R.string.buyerror2));
	}
	void alert(String message){
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismissing any alert, including every complain() dialog, allows a new purchase
				// request.
				buyhelpcalled = false;
			}
		});
		AlertDialog dlg = bld.create();
		dlg.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		wincalled = false;
		buyhelpcalled = false;
		Bundle b = getIntent().getExtras();
		// Bundle.getInt and getBoolean return 0 and false when a key is absent.
		level = b.getInt("level");
		singleplayer = b.getBoolean("singleplayer");
		cliccatoad = false;
		this.setContentView(R.layout.maingame);
		maingameview = (MainGameView)findViewById(R.id.MainGameView);
		maingameview.init(level, singleplayer);
		starttimemillis = System.currentTimeMillis();
		adView = (AdView) me.findViewById(R.id.adView);
	    // When isIscritto() is true the banner is hidden and no interstitial is ever created.
	    // onBackPressed depends on this by checking isIscritto() before it touches interstitial.
	    if(BrokenWorld.user.isIscritto()){
	    	adView.setVisibility(View.GONE);
	    }else{
	    	try {
	      // A single AdRequest is built lazily and shared by the banner and the interstitial.
	      if(adRequest == null){
	         adRequest = new AdRequest.Builder().build();
		    }
		    adView.loadAd(adRequest);
	    	    adView.setAdListener(new AdListener() {
	    	    	@Override
	    		public void onAdLoaded() {
	    	    	}
	    	    	@Override
	    	    	public void onAdLeftApplication(){
	    	    	}
	    	    	@Override
	    	    	public void onAdClosed() {
	    	    		// When the banner closes, an "AdvBan" event is recorded with the OpenUDID,
	    	    		// or "unknown" if it is null or empty, and the level. Exceptions are
	    	    		// swallowed so analytics cannot interrupt the game.
	    	    		cliccatoad = true;
	    	    		try{
	    	    			Map<String, String> segmentation = new HashMap<String, String>();
	    	    			String openudid = OpenUDID_manager.getOpenUDID();
	    	    			if(openudid != null && openudid.length() > 0)
	    	    				segmentation.put("UDID", openudid);
	    	    			else
	    	    				segmentation.put("UDID", "unknown");
	    	    			segmentation.put("Liv", "" + level);
	    	    			Countly.sharedInstance().recordEvent("AdvBan", segmentation, 1);	
	    	    		}catch(Exception e2){
	    	    		}
	    			}
	    	    });
	    	    
	    	    // The interstitial is loaded here so it can be ready by the time back is pressed.
	    	    // Closing it finishes the activity in place of the default back handling.
	    	    interstitial = new InterstitialAd(me);
 	        interstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
 	        if(adRequest == null){
 	  	        adRequest = new AdRequest.Builder().build();
 		    }
		    interstitial.loadAd(adRequest);
	     
	        interstitial.setAdListener(new AdListener() {
	         @Override
	         public void onAdLeftApplication(){
	        	 try{
	        		Map<String, String> segmentation = new HashMap<String, String>();
	    			String openudid = OpenUDID_manager.getOpenUDID();
	    			if(openudid != null && openudid.length() > 0)
	    				segmentation.put("UDID", openudid);
	    			else
	    				segmentation.put("UDID", "unknown");
	    			Countly.sharedInstance().recordEvent("AdvInt", segmentation, 1);	
	    	    		}catch(Exception e2){
	    	    		}
	     			}
	         
	         @Override
	         	public void onAdClosed() {
	        	 me.finish();
	         }
	     });
	    }catch(Exception e){
	    		e.printStackTrace();
	    		Map<String, String> segmentation = new HashMap<String, String>();
	    			segmentation.put("ConsChi", "ConsChi");
	    			try{
	    				Countly.sharedInstance().recordEvent("Exception", segmentation, 1);
	    			}catch(Exception e1){
	    			}
	     		}catch(Error er){
	     			er.printStackTrace();
    		Map<String, String> segmentation = new HashMap<String, String>();
	    			segmentation.put("ConsChi", "ConsChi");
	    			try{
	    				Countly.sharedInstance().recordEvent("Error", segmentation, 1);
	    			}catch(Exception e1){
	    			}
	     		}
	    	}
	}
	
	@Override
	public void onBackPressed(){
		// Back is ignored while a winning routine is set or still timed, or while a tile is being
		// dragged or rotated.
		if(maingameview.winningroutine != MainGameView.WR_NO || maingameview.dragging || maingameview.rotating || maingameview.timewinningroutine > 0) return;
		maingameview.winningroutine = MainGameView.WR_END;
		try{
			Map<String, String> segmentation = new HashMap<String, String>();
			if(singleplayer){
				segmentation.put("Livello", "" + level);
				Countly.sharedInstance().recordEvent("InterrompiSingle", segmentation, 1);
			}else{
				// The segmentation value joins the challenge id and the level with an underscore,
				// so challenge 3 at level 7 gives "3_7".
				segmentation.put("Chall_Liv", "" + BrokenWorld.challenge.getCurrentChallengeId() + "_" + level);
				Countly.sharedInstance().recordEvent("InterrompiChallenge", segmentation, 1);
			}
		}catch(Exception e2){
 			
		}
		
		try{
		if(BrokenWorld.user.isIscritto())
			super.onBackPressed();
		else{
	    // If the interstitial is loaded it is shown and its onAdClosed finishes the activity. If
	    // it is not loaded, or anything throws, the default back handling runs.
	    if(interstitial.isLoaded()){
	    	interstitial.show();
	   } else {
		   	super.onBackPressed();
		}
		}
		}catch(Exception e){
				super.onBackPressed();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Play time is counted from each resume, so a pause adds only the time since then.
		starttimemillis = System.currentTimeMillis();
	}

	@Override
	public void onPause(){
		// win() has already saved with true, and a save during a drag or rotation is skipped.
		// Otherwise the current status is saved with false.
		if(!wincalled && !maingameview.dragging && !maingameview.rotating) //Se ho finito o sto muovendo una tessera non salvo
			if(singleplayer) BrokenWorld.user.saveSinglePlayerStatus(this, false);
			else BrokenWorld.user.saveCurrentChallengeStatus(this, level, false);
		maingameview.winningroutine = MainGameView.WR_END;
		EffettiSonori.releaseeffetti();
		// These three badges gain fixed amounts on every pause, whatever the outcome.
		GameManager.badgemanager.addPercent(11, 2);
		GameManager.badgemanager.addPercent(12, 1);
		GameManager.badgemanager.addPercent(13, 0.2f);
		// Badge 14 gains one percent per 36,000 ms of play and badge 15 one percent per 180,000
		// ms. For example, a 360,000 ms span adds 10 to badge 14 and 2 to badge 15.
		long playtimemillis = System.currentTimeMillis() - starttimemillis;
		GameManager.badgemanager.addPercent(14, playtimemillis/36000.0f);
		GameManager.badgemanager.addPercent(15, playtimemillis/180000.0f);
		// Saving comes after all the additions so that they persist together.
		GameManager.badgemanager.save(this);
		adView.pause();
		super.onPause();
	}
	
	
	
    public void showpurchasehelprequest(){
    	// starthelpbuy runs on the UI thread whatever thread calls this, because it leads to
    	// dialogs and the purchase flow.
    	if(!buyhelpcalled){
    		buyhelpcalled = true;
    		runOnUiThread(new Runnable(){
				@Override
				public void run() {
					starthelpbuy();
				}
    		});
    	}
    }
	protected void starthelpbuy() {
		// Each call creates a new IabHelper. Setup is asynchronous, and on success it moves on to
		// the inventory query.
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		// Create the helper, passing it our context and the public key
        // to verify signatures with
		mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);
        
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // A setup failure shows a complain() dialog, records an event with the message,
                // and ends the chain.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain(getString(R.string.buysetuperror) + result);
                    
                    Map<String, String> segmentation = new HashMap<String, String>();
        			segmentation.put("Error", result.getMessage() + "");
        			Countly.sharedInstance().recordEvent("ErrorSetupBuyHelp", segmentation, 1);
                    return;
                }

                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
		
	}
	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Is it a failure?
            if (result.isFailure()) {
                complain(getString(R.string.buyqueryinventoryerror) + result);
                Map<String, String> segmentation = new HashMap<String, String>();
	   			segmentation.put("Error", result.getMessage() + "");
				Countly.sharedInstance().recordEvent("ErrorQueryInventoryBuyHelp", segmentation, 1);
                return;
            }

        		// An earlier purchase of the item that was never consumed is consumed first, and
        		// the purchase flow starts from the consume callback. The consume result is not
        		// checked before that.
        		Purchase ampoulePurchase = inventory.getPurchase("it.alnotec.brokenworld.ampoule");
        		
        		if(ampoulePurchase != null){
        			mHelper.consumeAsync(ampoulePurchase, new IabHelper.OnConsumeFinishedListener(){
        				public void onConsumeFinished(Purchase purchase, IabResult result) {
        					try{
        						// Both branches launch the same purchase flow. Their exceptions
        						// are logged under separate event names ending in 1 and 2.
        						mHelper.launchPurchaseFlow(MainGame.this, "it.alnotec.brokenworld.ampoule", RC_REQUEST,
        								mPurchaseFinishedListener);
        					}catch(Exception e1){
        						e1.printStackTrace();
        						Map<String, String> segmentation = new HashMap<String, String>();
        	    	   			segmentation.put("Exception", result.getMessage() + "");
        	    				Countly.sharedInstance().recordEvent("ExceptionLaunchPurchaseFlowBuyHelp1", segmentation, 1);
        						}
        				}
        			});
        		}
        		else {
        			try{
	    				mHelper.launchPurchaseFlow(MainGame.this, "it.alnotec.brokenworld.ampoule", RC_REQUEST,
	    						mPurchaseFinishedListener);
        			}catch(Exception e2){
        				e2.printStackTrace();
        				Map<String, String> segmentation = new HashMap<String, String>();
					segmentation.put("Exception", result.getMessage() + "");
					Countly.sharedInstance().recordEvent("ExceptionLaunchPurchaseFlowBuyHelp2", segmentation, 1);
					}
        		}
        }
    };	
  
	// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
            	// A failure with response -1005 returns without a dialog or event. Any other
            	// failure shows complain() and records the message.
            	if (result.mResponse != -1005) { //Se non ho cancelato io l'acquisto
            		complain(getString(R.string.buypurchaseerror) + result);
            		Map<String, String> segmentation = new HashMap<String, String>();
	    			segmentation.put("Error", result.getMessage() + "");
            		Countly.sharedInstance().recordEvent("ErrorIabPurchareFinishedBuyHelp1", segmentation, 1);
            	}
                return;
            }

			Map<String, String> segmentation = new HashMap<String, String>();
   			segmentation.put("UDID", OpenUDID_manager.getOpenUDID());
   			Countly.sharedInstance().recordEvent("BuyHelp", segmentation, 1);
            
            // For the help item, tokens are credited and badge 7 is set to 100 before the purchase
            // is consumed. Consuming it allows the item to be bought again. The consume callback
            // does nothing.
            if(purchase.getSku().equals("it.alnotec.brokenworld.ampoule")) {
            	BrokenWorld.user.boughthelptokens(MainGame.this);
            		GameManager.badgemanager.setPercent(7, 100);
            		try{
            		mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener(){
					@Override
					public void onConsumeFinished(Purchase consumedPurchase,
							IabResult consumeResult) {
						
					}
            		});
            		}catch(Exception e){
            			e.printStackTrace();
            			Map<String, String> segmentation2 = new HashMap<String, String>();
    					segmentation2.put("Exception", result.getMessage() + "");
						Countly.sharedInstance().recordEvent("ErrorIabPurchareFinishedBuyHelp2", segmentation2, 1);
            		}
            }else{
            	// A purchase of any other SKU credits nothing and is only logged with its SKU.
            	Map<String, String> segmentation3 = new HashMap<String, String>();
				segmentation3.put("Error", purchase.getSku() + "");
            	Countly.sharedInstance().recordEvent("ErrorIabPurchareFinishedBuyHelp3", segmentation3, 1);
            }
        }
    };

	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass result to the helper class.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	public void win(){
		// Single-player saves a finished status. If the level is at or above the highest unlocked
		// one, the next level is unlocked and ConsegnaChiave opens: level 4 with 4 unlocked sets
		// 5, while level 2 with 4 unlocked just finishes. Challenge mode saves and opens
		// ConsegnaTrofeoChallenge. Both modes then finish the activity.
		if(!wincalled){
			wincalled = true;
		if(singleplayer) {
			level = BrokenWorld.user.getMondoCurrentlevel();
			try{
				Map<String, String> segmentation = new HashMap<String, String>();
							segmentation.put("Livello", "" + level);
							Countly.sharedInstance().recordEvent("LivelloRisoltoSingle", segmentation, 1);
				}catch(Exception e1){
			}
  		BrokenWorld.user.saveSinglePlayerStatus(this, true);
  		if(level >= BrokenWorld.user.getMaxunlockedMondoLevel()) {
  			BrokenWorld.user.setMaxunlockedMondoLevel(this, level + 1);
  			Intent i = new Intent(getApplication(), ConsegnaChiave.class);
  			startActivity(i);
		    // Passing 0 and 0 starts the new activity without a transition animation.
		    overridePendingTransition(0, 0);
  			}
  		}
		else{
			try{
				Map<String, String> segmentation = new HashMap<String, String>();
	   			segmentation.put("Chall_Liv", "" + BrokenWorld.challenge.getCurrentChallengeId() + "_" + level);
			Countly.sharedInstance().recordEvent("LivelloRisoltoChallenge", segmentation, 1);
			}catch(Exception e1){
		}	
	   BrokenWorld.user.saveCurrentChallengeStatus(this, level, true);
	   Intent i = new Intent(getApplication(), ConsegnaTrofeoChallenge.class);
	   startActivity(i);
	   overridePendingTransition(0, 0);
		}
		finish();
		}
	}
}
