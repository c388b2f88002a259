/*
 * Runs the single-player world map screen. On resume it schedules a store-rating check (only while
 * BrokenWorld.votocheckdone is false, which it then sets) or goes straight to
 * initapplicationfrontpage. That method grants map badges and then routes to the new-badge screen,
 * nickname entry, the challenge map, or a fresh MappaView. clicklivello sorts a tapped level into
 * one of four states and launches it through startLevel when it is playable. The paid portal
 * unlock is a chain of asynchronous callbacks: startfullbuy sets up mHelper, mGotInventoryListener
 * either finds an owned key or buys the one chosen into sku, and mPurchaseFinishedListener grants
 * it; onActivityResult must forward results to mHelper for that chain to finish.
 */
package it.alnotec.brokenworld;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;

import it.alnotec.brokenworld.util.IabHelper;
import it.alnotec.brokenworld.util.IabResult;
import it.alnotec.brokenworld.util.Inventory;
import it.alnotec.brokenworld.util.Purchase;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

import org.OpenUDID.OpenUDID_manager;

public class Mappa extends Activity
{
	/**
	 * Values returned by clicklivello: locked for the user, already completed, started now, and
	 * locked behind a closed portal.
	 */
	public static final int LIV_BLOCCATO=0;
	public static final int LIV_FATTO=1;
	public static final int LIV_ATTIVO=2;
	public static final int LIV_PORTADASBLOCCARE=3;
	
    /**
     * Request code handed to launchPurchaseFlow, so the purchase result that arrives in
     * onActivityResult can be matched by mHelper.
     */
    static final int RC_REQUEST = 10001;
    /**
     * Start of the 48-hour rating wait, in milliseconds. It is static and shared:
     * ChiediVotoHandler loads it from preferences or sets it on first run, and the rate-later
     * button resets it to now and stores it.
     */
    private static long firststartmillis;

    /**
     * Created lazily in onResume and used only to post ChiediVotoHandler.
     */
    private Handler chiedivotohandler;
    /**
     * Billing helper. It stays null until startfullbuy runs, is used by the inventory and purchase
     * callbacks, and is disposed in onDestroy.
     */
    IabHelper mHelper;
	
	MappaView mappaview;

    @Override
    public void onResume()
    {
        super.onResume();

        // The flag is set before the check runs, so later resumes (for example, returning from the
        // badge screen) skip the rating logic and go straight to routing.
        if(BrokenWorld.votocheckdone==false)
        {
            BrokenWorld.votocheckdone=true;

            // Ask for a rating
            if(PreferenceManager.getDefaultSharedPreferences(Mappa.this).getBoolean("votato", false))
            {
                //app already voted
                initapplicationfrontpage();
            }
            else
            {

                // Not yet rated: the 48-hour check is posted to the main thread with a 1 ms delay,
                // so it runs after onResume has returned rather than inside it.
                if(chiedivotohandler==null)
                    chiedivotohandler=new Handler();
                chiedivotohandler.postDelayed(new ChiediVotoHandler(), 1);
            }
        }
        else
        {
            initapplicationfrontpage();
        }
    
    }

    @Override
    public void onBackPressed()
    {
    	// Sound effects are released only when leaving with back, while onPause only stops the
    	// intro loop.
    	EffettiSonori.releaseeffetti();
    	super.onBackPressed();
    }
    
    @Override
    public void onPause()
    {
    	EffettiSonori.stopintroloop();
    	super.onPause();
    }

    
    private void initapplicationfrontpage()
    {
        // Routing runs through runOnUiThread; it is reached from onResume, from ChiediVotoHandler
        // and from the rate-later button, and it starts activities or replaces the content view.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // achivements
                switch(BrokenWorld.user.getMaxunlockedMondoLevel())
                {
                    // The cases fall through, so each case also grants every lower badge. Level 8
                    // fills badges 3, 2, 1 and 0 to 100, and level 7 fills 2, 1 and 0. Levels 1
                    // and 2 only fill badge 0, to 33 and 66. Levels 4, 5 and any value not listed
                    // change nothing.
                    case 8: GameManager.badgemanager.setPercent(3, 100.0f);
                    case 7: GameManager.badgemanager.setPercent(2, 100.0f);
                    case 6: GameManager.badgemanager.setPercent(1, 100.0f);
                    case 3: GameManager.badgemanager.setPercent(0, 100.0f);
                        break;
                    case 2: GameManager.badgemanager.setPercent(0, 66.0f);
                        break;
                    case 1: GameManager.badgemanager.setPercent(0, 33.0f);
                        break;
                    default: break;
                }

                // New badges take priority. That screen opens without finishing this one, and
                // MostraNuoviBadge empties the just-won list on pause, so returning here re-runs
                // this routing and finds a zero count.
                if(GameManager.badgemanager.gettotjustwon()>0)
                {
                    //SLIDE ACHIVEMENTS CARDS
                    Intent i=new Intent(getApplication(),MostraNuoviBadge.class);
                    startActivity(i);
                }
                else if(BrokenWorld.user.isIscrittoSenzaNick())
                {
                    //USA NICK DEV'ESSERE USATO POI
                    Intent i=new Intent(getApplication(),InsertUtente.class);
                    // A user registered without a nickname is sent to nickname entry, and this map
                    // is closed.
                    startActivity(i);
                    finish();
                }
                else if(BrokenWorld.user.isIscritto())
                {
                    //MAPPA MULTIPLAYER
                    Intent i=new Intent(getApplication(),MappaChallenge.class);
                    // Registered users never stay on the single-player map; they are moved to the
                    // challenge map.
                    startActivity(i);
                    finish();
                }
                else
                {
                    // Only unregistered users reach the single-player view, and it is rebuilt on
                    // every routing pass.
                    mappaview=new MappaView(Mappa.this);
                    setContentView(mappaview);
                }
            }
        });
    }


    /**
     * Rating prompt shown by ChiediVotoHandler after the wait. OK stores votato=true, so onResume
     * never schedules the check again, and opens the store. Rate-later restarts the 48-hour timer
     * and continues to normal routing.
     */
    public void showdialogvotamiautomatico()
	{
        //DIALOG CHIEDI VOTO
        final SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.votatitle))
                .setMessage(getString(R.string.votamsg))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SharedPreferences.Editor editor= preferences.edit();
                        editor.putBoolean("votato", true);
                        // commit writes synchronously, so the flag is stored before the store is
                        // opened.
                        editor.commit();
                        //PASSA FLAG DOVER VOTATO E CHIUDE DIALOG. NEVER ASK AGAIN
                        Map<String, String> segmentation = new HashMap<String, String>();
                        segmentation.put("Vota", "Si Android");
                        Countly.sharedInstance().recordEvent("Vota", segmentation, 1);

                        // Vota now!
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // Tries the Play Store app first; if no activity handles that scheme, the
                        // catch opens the store's web page in a browser instead.
                        try
                        {

                            startActivity(goToMarket);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
	                }
                })
                .setNeutralButton(getString(R.string.votadopo), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Resetting the start to now means ChiediVotoHandler asks again only 48
                        // hours after this tap.
                        firststartmillis = System.currentTimeMillis();
                        SharedPreferences.Editor editor= preferences.edit();
                        editor.putLong("firststartmillis", firststartmillis);
                        editor.commit();
                        Map<String, String> segmentation = new HashMap<String, String>();
                        segmentation.put("Vota", "Dopo Android");
                        Countly.sharedInstance().recordEvent("Vota", segmentation, 1);
                        initapplicationfrontpage();
                    }
                })
                .show();
	}



	@Override
	public void onStart()
	{
	    super.onStart();
	    // Analytics session start and stop are paired with onStart and onStop.
	    Countly.sharedInstance().onStart();
	}
	
	@Override
	public void onStop()
	{
	    Countly.sharedInstance().onStop();
	    super.onStop();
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

	public void clickportale()
	{
		// Reaching level 12 opens the portal for free; below that, the portal key has to be
		// bought.
		if(BrokenWorld.user.getMaxunlockedMondoLevel()>=12) //SE HO COMPLETATO TUTTO SBLOCCA
		{
            clickentracittadellagratis();
		}
		else
		{
			//chiedi soldi per sbloccare
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    startfullbuy();
                }
            });
		}
	}

    /**
     * SKU chosen by the inventory callback. The purchase callback reads it again to log it and to
     * check that the completed purchase is the one requested.
     */
    private String sku;
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            // On a failed query the user sees an error dialog and the error is logged; nothing is
            // bought or unlocked.
            if (result.isFailure())
            {
                complain(getString(R.string.buyqueryinventoryerror) + result);
                Map<String, String> segmentation = new HashMap<String, String>();
                segmentation.put("Error", "" + result.getMessage());
                Countly.sharedInstance().recordEvent("ErrorQueryInventoryBuyFull", segmentation, 1);
                return;
            }

            boolean hasanysku=false;
            sku=null;
            // An owned key at any tier, checked from key12 down to key1, counts as already bought.
            // The user is then unlocked without a new purchase.
            if (inventory.hasPurchase("it.alnotec.brokenworld.key12"))
            {
                hasanysku=true;
            }
            else if (inventory.hasPurchase("it.alnotec.brokenworld.key11"))
            {
                hasanysku=true;
            }
            else if (inventory.hasPurchase("it.alnotec.brokenworld.key10"))
            {
                hasanysku=true;
            }
            else if (inventory.hasPurchase("it.alnotec.brokenworld.key10"))
            {
                hasanysku=true;
            }
            else if (inventory.hasPurchase("it.alnotec.brokenworld.key9"))
            {
                hasanysku=true;
            }
            else if (inventory.hasPurchase("it.alnotec.brokenworld.key8"))
            {
                hasanysku=true;
            }
            else if (inventory.hasPurchase("it.alnotec.brokenworld.key7"))
            {
                hasanysku=true;
            }
            else if (inventory.hasPurchase("it.alnotec.brokenworld.key6"))
            {
                hasanysku=true;
            }
            else if (inventory.hasPurchase("it.alnotec.brokenworld.key5"))
            {
                hasanysku=true;
            }
            else if (inventory.hasPurchase("it.alnotec.brokenworld.key4"))
            {
                hasanysku=true;
            }
            else if (inventory.hasPurchase("it.alnotec.brokenworld.key3"))
            {
                hasanysku=true;
            }
            else if (inventory.hasPurchase("it.alnotec.brokenworld.key2"))
            {
                hasanysku=true;
            }
            else if (inventory.hasPurchase("it.alnotec.brokenworld.key1"))
            {
                hasanysku=true;
            }

            if(!hasanysku)
            {
                // The price tier follows the number of levels still missing. Max unlocked level 9
                // gives 12-9=3 and buys key3. A result outside 1 to 12 falls to key1.
                int missingpieces=12-BrokenWorld.user.getMaxunlockedMondoLevel();
                switch (missingpieces)
                {
                    case 1: sku="it.alnotec.brokenworld.key1"; break;
                    case 2: sku="it.alnotec.brokenworld.key2"; break;
                    case 3: sku="it.alnotec.brokenworld.key3"; break;
                    case 4: sku="it.alnotec.brokenworld.key4"; break;
                    case 5: sku="it.alnotec.brokenworld.key5"; break;
                    case 6: sku="it.alnotec.brokenworld.key6"; break;
                    case 7: sku="it.alnotec.brokenworld.key7"; break;
                    case 8: sku="it.alnotec.brokenworld.key8"; break;
                    case 9: sku="it.alnotec.brokenworld.key9"; break;
                    case 10: sku="it.alnotec.brokenworld.key10"; break;
                    case 11: sku="it.alnotec.brokenworld.key11"; break;
                    case 12: sku="it.alnotec.brokenworld.key12"; break;
                    default: sku="it.alnotec.brokenworld.key1"; break;
                }

                // Opens the purchase flow; its result comes back through onActivityResult to
                // mPurchaseFinishedListener.
                mHelper.launchPurchaseFlow(Mappa.this, sku, RC_REQUEST, mPurchaseFinishedListener);
            }
            else
            {
                // A key is already owned: the key flag is set on the user, nickname entry opens,
                // and this map closes.
                BrokenWorld.user.setChiave(Mappa.this, true);
                Intent i=new Intent(getApplication(),InsertUtente.class);
                startActivity(i);
                finish();
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                // A failure with any response other than -1005 shows an error and logs it; -1005
                // returns silently. In both cases the key is not granted.
                if (result.mResponse!=-1005)
                {
                    complain(getString(R.string.buypurchaseerror) + result);
                    Map<String, String> segmentation = new HashMap<String, String>();
                    segmentation.put("Error", "" + result.getMessage());
                    Countly.sharedInstance().recordEvent("ErrorIabPurchareFinishedBuyFull", segmentation, 1);
                }
                return;
            }
            else
            {
                Map<String, String> segmentation = new HashMap<String, String>();
                // The success event is logged before the SKU comparison, so it is recorded even if
                // the bought SKU differs from sku.
                segmentation.put("UDID", OpenUDID_manager.getOpenUDID());
                segmentation.put("SKU",sku);
                Countly.sharedInstance().recordEvent("BuyFull", segmentation, 1);

                // Only a purchase whose SKU matches the requested one sets the key and moves on to
                // nickname entry.
                if (purchase.getSku().equals(sku))
                {
                    BrokenWorld.user.setChiave(Mappa.this, true);
                    Intent i=new Intent(getApplication(),InsertUtente.class);
                    startActivity(i);
                    finish();
                }
            }
        }
    };
    
    private void startfullbuy()
    {
        String base64EncodedPublicKey ="YOUR_BASE64_ENCODED_PUBLIC_KEY";
        // A new helper is built on each paid portal click. Setup, the inventory query and the
        // purchase then run through the listeners above.
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {


                // If setup fails, the user sees an error dialog and the failure is logged; the
                // inventory query is never started.
                if (!result.isSuccess()) {
                    // Oh no, there was a problem.
                    complain(getString(R.string.buysetuperror) + result);
                    Map<String, String> segmentation = new HashMap<String, String>();
                    segmentation.put("Error", "" + result.getMessage());
                    Countly.sharedInstance().recordEvent("ErrorSetupBuyFull", segmentation, 1);
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });


    }
    
    
    /**
     * Billing results must go through mHelper first; only results it does not handle reach the
     * default implementation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
        {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    
	/**
	 * The portal test groups as (portal 0 closed and level above 3) or (portal 1 closed and level
	 * above 7). With portal 0 closed, level 5 returns LIV_PORTADASBLOCCARE. Next, a level above
	 * the max unlocked returns LIV_BLOCCATO and a completed level returns LIV_FATTO. Any other
	 * level is launched and returns LIV_ATTIVO.
	 */
	public int clicklivello(int livelloclickato) // 0 bloccato, 1 fatto, 2 attivo, 3 portale da sbloccare
	{
		int currentunfinishedboard=-1;
		int evento=0;

        currentunfinishedboard=BrokenWorld.user.getMaxunlockedMondoLevel();


        if((BrokenWorld.user.isPortaleaperto(0)==false)&&(livelloclickato>3) || (BrokenWorld.user.isPortaleaperto(1)==false)&& (livelloclickato>7))
		{
			//livello bloccato per mappa!
			//imposta stato livello dimostraportale
			evento=LIV_PORTADASBLOCCARE;
		}
		else if(livelloclickato>currentunfinishedboard)
		{
			//livello bloccato per l'utente
			evento= LIV_BLOCCATO;
		}
		else if(BrokenWorld.user.isoncecompletedMondolevel(Mappa.this, livelloclickato))
		{
				//livello completato
			evento= LIV_FATTO;
		}
		else
		{
			// livello o finestra aperta al livello
			startLevel(livelloclickato);
			evento= LIV_ATTIVO;
		}
		
		return evento;
				
	}
	
    /**
     * Paid portal entry: nickname entry if the user is registered without a nickname, otherwise
     * the challenge map. Either way this map closes.
     */
    public void clickentracittadella()
    {
        //TODO mandare a prendere nickname se vuoto
        if(BrokenWorld.user.isIscrittoSenzaNick())
    	{
	    	//ISCRIZIONE UTENTE NICKNAME
    		Intent i=new Intent(getApplication(),InsertUtente.class);
    		startActivity(i);
    		finish();
    	} 
    	else
    	{
			//cicca multi
			Intent i=new Intent(getApplication(),MappaChallenge.class);
        	startActivity(i);
    		finish();
    	}
    }

    
    /**
     * Free portal entry after all levels. It opens nickname entry if the user is registered
     * without a nickname, or the challenge map if a nickname exists. Otherwise it sets the key
     * flag and opens nickname entry, the same end state as a purchase.
     */
    public void clickentracittadellagratis()
    {
        //TODO mandare a prendere nickname se vuoto
        if(BrokenWorld.user.isIscrittoSenzaNick())
        {
            //ISCRIZIONE UTENTE NICKNAME
            Intent i=new Intent(getApplication(),InsertUtente.class);
            startActivity(i);
            finish();
        }
        else if(BrokenWorld.user.getNick().length()>0)
        {
            //cicca multi
            Intent i=new Intent(getApplication(),MappaChallenge.class);
            startActivity(i);
            finish();
        }
        else
        {
            BrokenWorld.user.setChiave(this,true);
            Intent i=new Intent(getApplication(),InsertUtente.class);
            startActivity(i);
            finish();
        }
    }


    
	/**
	 * Levels with blocked movement or rotation always show Help1 first. Other levels show Help2
	 * unless SHOWHELP is false (default true); only then does MainGame start directly, as
	 * single-player on board 0. Each screen receives the index as the level extra.
	 */
	private void startLevel(int levelselected)
	{
		
		if((GameManager.levels.get(levelselected).blockmovement)||(GameManager.levels.get(levelselected).blockrotation)) //se ci sono blocchi mostro l'help dei blocchi
		{
	    	Intent i=new Intent(getApplication(),Help1.class);
	    	i.putExtra("level",levelselected);
	    	startActivity(i);
		}
		else
		{
	    	SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
			if (prefs.getBoolean("SHOWHELP", true)==true)
			{
		    	Intent i=new Intent(getApplication(),Help2.class);
		    	i.putExtra("level",levelselected);
		    	startActivity(i);
			}
			else
			{
				Intent i=new Intent(getApplication(),MainGame.class);
				i.putExtra("level",levelselected); // manda il livello che deve aprire l'altra finestra
				i.putExtra("singleplayer", true);
				i.putExtra("board", 0);
				startActivity(i);
			}
		}
		
	}


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // mHelper exists only after a paid portal attempt, so it is disposed only when set, then
        // cleared.
        if (mHelper != null)
            mHelper.dispose();
        mHelper = null;
    }

    void complain(String message) {
        // Wraps a billing error message between the two buyerror strings and shows it through
        // alert.
        alert(getString(R.string.buyerror) + message + getString(R.string.buyerror2));
    }

    void alert(String message)
    {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        // The OK listener is empty; the dialog button dismisses the dialog on its own.
        bld.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        bld.create().show();
    }



    /**
     * Posted from onResume to choose between the rating prompt and normal routing. On any
     * Exception or Error it prints it, logs a Countly event and still routes, so a failure here
     * still leads to a screen.
     */
    class ChiediVotoHandler implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                final SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(Mappa.this);
                // A stored value of -1 means first run; the current time is then saved as the
                // start of the wait.
                firststartmillis=preferences.getLong("firststartmillis", -1);
                if(firststartmillis==-1)
                {
                    firststartmillis = System.currentTimeMillis();
                    SharedPreferences.Editor editor= preferences.edit();
                    editor.putLong("firststartmillis", firststartmillis);
                    editor.commit();
                }

                // 48 hours is 1000*3600*48 = 172,800,000 ms. Once that much time has passed since
                // the stored start, the prompt is shown instead of routing.
                if((System.currentTimeMillis()-firststartmillis)>=((long)1000*(long)3600*(long)48))//48 ore dopo il primo avvio dell'app
                {
                    //SHOW VOTA AFTER 48 hours
                    showdialogvotamiautomatico();
                }
                else
                    initapplicationfrontpage();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                Map<String, String> segmentation = new HashMap<String, String>();
                segmentation.put("Mappa", "ChiediVotoHandler");
                Countly.sharedInstance().recordEvent("Exception", segmentation, 1);
                initapplicationfrontpage();
            }
            catch(Error er)
            {
                er.printStackTrace();
                Map<String, String> segmentation = new HashMap<String, String>();
                segmentation.put("Mappa", "ChiediVotoHandler");
                Countly.sharedInstance().recordEvent("Error", segmentation, 1);
                initapplicationfrontpage();
            }
        }
    }



    
}
