/*
 * Abstract base for one puzzle tile: it holds the slot the tile sits in, its angle in degrees,
 * drag offsets and three help flags, and saves or restores them in SharedPreferences under keys
 * built from a prefix, a level number and the tile id. Each frame draw calls the subclass update,
 * then paints the bitmap turned about its centre, plus at most one help overlay. Taps start a
 * 90-degree turn that handleSingleTapEndRotation advances step by step from update. Drag calls
 * feed offsets to the subclass calcNearPosition, and changepos moves a tile into a vacated slot.
 * Whenever slot or angle settles, updateboundings asks the subclass to republish its side ids.
 */
package it.alnotec.brokenworld.tokens;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import it.alnotec.brokenworld.BrokenWorld;
import it.alnotec.brokenworld.GameManager;
import it.alnotec.brokenworld.MainGameView;

public abstract class Tile
{
	/**
	 * Also the slot this tile belongs in: a won save stores position as id, and draw treats
	 * position==id with rotation 0 as correctly placed.
	 */
	protected int id = 0;
	/**
	 * Angle drawn now; moves in ROTATIONSPEED steps during a turn and is brought back into 0..359
	 * when a tap turn ends.
	 */
	protected int rotation;
	protected int position;
	protected float xTop, yTop;
	protected float xTranslated, yTranslated;
	protected boolean dragging;
	/**
	 * Target angle of the running turn; equal to rotation while the tile is at rest.
	 */
	protected int finalRotationValue;
	protected Paint paintalpha;
	protected Bitmap bmp;
	/**
	 * Set whenever slot or angle changes; the subclass update republishes side ids, then clears
	 * it.
	 */
	protected boolean updateboundings;
	protected boolean helpenabled_posizione, helpenabled_corrette, helpenabled_angoli;
	protected Paint paintalphahelp;
	protected int alphahelpvalue;
	protected boolean iscorner;
	/**
	 * Slot held before the last successful changepos.
	 */
	protected int positionorig;
	public static final int NOROT=0;
	public static final int CWROT=1;
	/**
	 * Degrees per frame: a quarter turn takes 90/15 = 6 steps, the first taken by the tap itself.
	 */
	static final int ROTATIONSPEED=15; 
	private int rotating;
	private int[] sideIds;
	/**
	 * The help overlay alpha drops by ALPHAHELPDELTA each draw; from 255 it falls below 80 after
	 * 36 draws (255-180=75).
	 */
	static final int ALPHAHELPFINAL=80;
 	static final int ALPHAHELPDELTA=5;
 	public static final int CCWROT=2;
	/**
	 * Slot at drag start; calcNearPosition falls back to it.
	 */
	protected int positionstartdragging;
	/**
	 * Start is the current touch anchor, Current the offset from it, Saved the sum of offsets from
	 * earlier anchors; the tile is drawn at its slot plus Saved plus Current.
	 */
	protected float mTranslateXStart = 0.0f;
	protected float mTranslateYStart = 0.0f;
	protected float mTranslateXCurrent = 0.0f;
	protected float mTranslateYCurrent = 0.0f;
	protected float mSavedTranslateXFactor = 0.0f;
	protected float mSavedTranslateYFactor = 0.0f;
	/**
	 * Set once the tile has fallen past the screen bottom in the winning animation; it then stops
	 * moving.
	 */
	protected boolean exit;
	/**
	 * Fall speed, raised every winning frame.
	 */
	protected float yaccelerate;
	
	
	public Tile()
	{
		// Four side ids, read by the subclass in an order chosen by the angle.
		setSideIds(new int[4]);
		rotation=0;
		position=0;
		xTop=0;
		yTop=0;
		xTranslated=0;
		yTranslated=0;
		dragging=false;
		setRotating(NOROT);
		finalRotationValue=0;
		paintalpha = new Paint();
		updateboundings=true;
		helpenabled_posizione=false;
		helpenabled_corrette=false;
		helpenabled_angoli=false;
		paintalphahelp = new Paint();
		// Help overlay starts fully opaque.
		alphahelpvalue=0xff; 
		iscorner=false;
		positionstartdragging=0;
		mSavedTranslateYFactor=0;
		mSavedTranslateXFactor=0;
		mTranslateYCurrent=0;
		mTranslateXCurrent=0;
		mTranslateYStart=0;
		mTranslateXStart=0;
		exit=false;
		yaccelerate=0;
		
	}

	public void loadSinglePlayerStatus( SharedPreferences settings)
	{
		// Keys are "TILESINGLE_<level>_<id><field>"; each current field value is the default, so a
		// missing key leaves that field unchanged.
		int mondoid=BrokenWorld.user.getMondoCurrentlevel();
		rotation = settings.getInt("TILESINGLE_"+mondoid+"_"+id+"rotation", rotation);
		// Target equals angle, so loading starts no turn.
		finalRotationValue=rotation;
		position=settings.getInt("TILESINGLE_"+mondoid+"_"+id+"position", position);
		helpenabled_posizione=settings.getBoolean("TILESINGLE_"+mondoid+"_"+id+"helpenabled_posizione", helpenabled_posizione);
		helpenabled_corrette=settings.getBoolean("TILESINGLE_"+mondoid+"_"+id+"helpenabled_corrette", helpenabled_corrette);
		helpenabled_angoli=settings.getBoolean("TILESINGLE_"+mondoid+"_"+id+"helpenabled_angoli", helpenabled_angoli);
		// Makes the next update republish side ids for the restored state.
		updateboundings=true;


	}
	
	public void loadChallengeStatus( SharedPreferences settings, int idlivellocha )
	{
		// Same as the single-player load, but the level number comes from the caller.
		rotation = settings.getInt("TILECHALLENGE_"+(idlivellocha)+"_"+id+"rotation", rotation);
		finalRotationValue=rotation;
		position=settings.getInt("TILECHALLENGE_"+(idlivellocha)+"_"+id+"position", position);
		helpenabled_posizione=settings.getBoolean("TILECHALLENGE_"+(idlivellocha)+"_"+id+"helpenabled_posizione", helpenabled_posizione);
		helpenabled_corrette=settings.getBoolean("TILECHALLENGE_"+(idlivellocha)+"_"+id+"helpenabled_corrette", helpenabled_corrette);
		helpenabled_angoli=settings.getBoolean("TILECHALLENGE_"+(idlivellocha)+"_"+id+"helpenabled_angoli", helpenabled_angoli);
		updateboundings=true;

	}
	
	public void saveSinglePlayerStatus(SharedPreferences.Editor editor, boolean won)
	{
		// Only queues writes; the caller must commit or apply the editor.
		int mondoid=BrokenWorld.user.getMondoCurrentlevel();
		// A won save stores the solved state (angle 0, own slot) whatever the tile shows;
		// otherwise the target angle, so a turn still running is saved as finished.
		editor.putInt("TILESINGLE_"+mondoid+"_"+id+"rotation", won?0:finalRotationValue);
		editor.putInt("TILESINGLE_"+mondoid+"_"+id+"position", won?id:position);
		editor.putBoolean("TILESINGLE_"+mondoid+"_"+id+"helpenabled_posizione", helpenabled_posizione);
		editor.putBoolean("TILESINGLE_"+mondoid+"_"+id+"helpenabled_corrette", helpenabled_corrette);
		editor.putBoolean("TILESINGLE_"+mondoid+"_"+id+"helpenabled_angoli", helpenabled_angoli);
		
		// A win drops the HELPSINGLE snapshot for this tile.
		if (won)
		{
			editor.remove("HELPSINGLE_"+mondoid+"_"+id+"rotation");
			editor.remove("HELPSINGLE_"+mondoid+"_"+id+"position");
			editor.remove("HELPSINGLE_"+mondoid+"_"+id+"helpenabled_posizione");
			editor.remove("HELPSINGLE_"+mondoid+"_"+id+"helpenabled_corrette");
			editor.remove("HELPSINGLE_"+mondoid+"_"+id+"helpenabled_angoli");
		}

	}
	
	public void saveChallengeStatus(SharedPreferences.Editor editor, int currentlevel, boolean movedtobottomlayer)
	{
		// No won override here; the state is saved as it stands.
		editor.putInt("TILECHALLENGE_"+currentlevel+"_"+id+"rotation", finalRotationValue);
		editor.putInt("TILECHALLENGE_"+currentlevel+"_"+id+"position", position);
		editor.putBoolean("TILECHALLENGE_"+currentlevel+"_"+id+"helpenabled_posizione", helpenabled_posizione);
		editor.putBoolean("TILECHALLENGE_"+currentlevel+"_"+id+"helpenabled_corrette", helpenabled_corrette);
		editor.putBoolean("TILECHALLENGE_"+currentlevel+"_"+id+"helpenabled_angoli", helpenabled_angoli);
		
		// Drops the HELPCHALLENGE snapshot for this tile.
		if (movedtobottomlayer)
		{
			editor.remove("HELPCHALLENGE_"+currentlevel+"_"+id+"rotation");
			editor.remove("HELPCHALLENGE_"+currentlevel+"_"+id+"position");
			editor.remove("HELPCHALLENGE_"+currentlevel+"_"+id+"helpenabled_posizione");
			editor.remove("HELPCHALLENGE_"+currentlevel+"_"+id+"helpenabled_corrette");
			editor.remove("HELPCHALLENGE_"+currentlevel+"_"+id+"helpenabled_angoli");
		}
	}

	public void saveSinglePlayerLastHelp(SharedPreferences.Editor editor)
	{
		int mondoid=BrokenWorld.user.getMondoCurrentlevel();
		// Snapshot under a separate HELPSINGLE prefix, read back by loadSinglePlayerLastHelp
		// without touching the TILESINGLE keys.
		editor.putInt("HELPSINGLE_"+mondoid+"_"+id+"rotation", finalRotationValue);
		editor.putInt("HELPSINGLE_"+mondoid+"_"+id+"position", position);
		editor.putBoolean("HELPSINGLE_"+mondoid+"_"+id+"helpenabled_posizione", helpenabled_posizione);
		editor.putBoolean("HELPSINGLE_"+mondoid+"_"+id+"helpenabled_corrette", helpenabled_corrette);
		editor.putBoolean("HELPSINGLE_"+mondoid+"_"+id+"helpenabled_angoli", helpenabled_angoli);
	}
	
	public void saveChallengeLastHelp(SharedPreferences.Editor editor,int currentlevel)
	{
		editor.putInt("HELPCHALLENGE_"+currentlevel+"_"+id+"rotation", finalRotationValue);
		editor.putInt("HELPCHALLENGE_"+currentlevel+"_"+id+"position", position);
		editor.putBoolean("HELPCHALLENGE_"+currentlevel+"_"+id+"helpenabled_posizione", helpenabled_posizione);
		editor.putBoolean("HELPCHALLENGE_"+currentlevel+"_"+id+"helpenabled_corrette", helpenabled_corrette);
		editor.putBoolean("HELPCHALLENGE_"+currentlevel+"_"+id+"helpenabled_angoli", helpenabled_angoli);
	}
	
	public void loadSinglePlayerLastHelp( SharedPreferences settings)
	{
		int mondoid=BrokenWorld.user.getMondoCurrentlevel();
		// Restores the HELPSINGLE snapshot; missing keys keep current values.
		rotation = settings.getInt("HELPSINGLE_"+mondoid+"_"+id+"rotation", rotation);
		finalRotationValue=rotation;
		position=settings.getInt("HELPSINGLE_"+mondoid+"_"+id+"position", position);
		helpenabled_posizione=settings.getBoolean("HELPSINGLE_"+mondoid+"_"+id+"helpenabled_posizione", helpenabled_posizione);
		helpenabled_corrette=settings.getBoolean("HELPSINGLE_"+mondoid+"_"+id+"helpenabled_corrette", helpenabled_corrette);
		helpenabled_angoli=settings.getBoolean("HELPSINGLE_"+mondoid+"_"+id+"helpenabled_angoli", helpenabled_angoli);
		updateboundings=true;
	}
	
	public void loadChallengeLastHelp( SharedPreferences settings, int currentlevel )
	{
		// Restores the HELPCHALLENGE snapshot for the given level.
		rotation = settings.getInt("HELPCHALLENGE_"+currentlevel+"_"+id+"rotation", rotation);
		finalRotationValue=rotation;
		position=settings.getInt("HELPCHALLENGE_"+currentlevel+"_"+id+"position", position);
		helpenabled_posizione=settings.getBoolean("HELPCHALLENGE_"+currentlevel+"_"+id+"helpenabled_posizione", helpenabled_posizione);
		helpenabled_corrette=settings.getBoolean("HELPCHALLENGE_"+currentlevel+"_"+id+"helpenabled_corrette", helpenabled_corrette);
		helpenabled_angoli=settings.getBoolean("HELPCHALLENGE_"+currentlevel+"_"+id+"helpenabled_angoli", helpenabled_angoli);
		updateboundings=true;
	}
	
	public void draw(Canvas canvas,int alpha, int winningroutine)
	{
		// update runs first so slot, angle and drag offsets are current before painting.
		update(winningroutine);
		// save/restore keeps the tile's rotation off the overlays drawn after.
		canvas.save();

		paintalpha.setAlpha(alpha);
		canvas.rotate(rotation, xTranslated + GameManager.WIDTHTILE/ 2, 
				yTranslated  + GameManager.HEIGHTTILE/ 2 );
		canvas.drawBitmap(bmp, xTranslated, yTranslated, paintalpha);
		canvas.restore();

		// Overlays only outside the winning routine, and the else-if chain draws at most one, in
		// this order of priority.
		if (helpenabled_posizione&&winningroutine==MainGameView.WR_NO)
		{
			drawhelp_posizione(canvas);

		}
		else if (helpenabled_corrette&&winningroutine==MainGameView.WR_NO)
		{
			// This help shows only the tiles in their right place and turn, with the ok overlay.
			if (position==id&&rotation==0) drawhelp_posizione(canvas);

		}
		else if (helpenabled_angoli&&winningroutine==MainGameView.WR_NO)
		{
			drawhelp_angoli(canvas);

		}
	}

	public void drawhelp_angoli(Canvas canvas) 
	{
		// Only tiles flagged as corners get this marker.
		if (iscorner){
			canvas.drawBitmap(GameManager.bmphelpsbagliato, xTranslated+GameManager.xhelp, yTranslated+GameManager.yhelp, null);
		}

	}
	
	public boolean checkSingleTapRotation(float x, float y)
	{

		boolean bClickHandled = true;
		// Hit test includes the right edge but not the bottom one; a tap during a running turn is
		// ignored. Example: at 270 the target is 360, the first step gives 285, and the end step
		// clamps to 360 and wraps to 0.
		if (getRotating() == NOROT && 
				(x >= xTranslated && x <= (xTranslated + GameManager.WIDTHTILE) &&
						y >= yTranslated && y < (yTranslated  + GameManager.HEIGHTTILE))) 
		{
			
			// Target is set before the first step so handleSingleTapEndRotation knows where to
			// stop.
			finalRotationValue=rotation+90;
			rotation+=ROTATIONSPEED;
			setRotating(CWROT);
			// Turning clears these two helps; the helpenabled_posizione flag stays.
			helpenabled_corrette=false;
			helpenabled_angoli=false;
			
			bClickHandled = true;

		}
		else 
			bClickHandled = false;

		return bClickHandled;
	}
	
	public boolean checkDoubleTapRotation(float x, float y)
	{
		boolean bClickHandled = false;
		// Counter-clockwise twin of the single tap: from 0 the target is -90, first step -15, and
		// the turn ends at -90, wrapped to 270.
		if (rotating == NOROT && 
				(x >= xTranslated && x <= (xTranslated + GameManager.WIDTHTILE) &&
						y >= yTranslated && y < (yTranslated  + GameManager.HEIGHTTILE))) 
		{
			
			finalRotationValue=rotation-90;
			rotation-=ROTATIONSPEED;
			rotating=CCWROT;
			helpenabled_corrette=false;
			helpenabled_angoli=false;
			
			bClickHandled = true;
		}

		return bClickHandled;
	}
	
	protected void handleSingleTapEndRotation()
	{
		// Called each frame from the subclass update; does nothing while rotating is NOROT.
		if (getRotating() == CWROT)//CWROT
		{
			rotation +=ROTATIONSPEED;
			// Clamp to the target so the angle never overshoots, then end the turn and flag the
			// boundaries.
			if (rotation >= finalRotationValue) 
			{
				rotation =finalRotationValue;
				setRotating(NOROT);
				while (rotation >=360)rotation =rotation -360;
				finalRotationValue =rotation;
				updateboundings=true; 
			}
		}
		else if (getRotating() == CCWROT)
		{
			rotation -=ROTATIONSPEED;
			if (rotation <= finalRotationValue) 
			{
				rotation =finalRotationValue;
				setRotating(NOROT);
				while (rotation < 0)rotation =rotation +360;
				finalRotationValue =rotation;
				updateboundings=true; 
			}
		}
	}
	
	public boolean checkStartDragging( float x, float y)
	{
		boolean bClickHandled = true;
		// A tap is refused when a drag is already under way or when it misses the tile.
		if (!dragging && (x >= xTranslated && x <= (xTranslated + GameManager.WIDTHTILE) &&
						y >= yTranslated && y < (yTranslated  + GameManager.HEIGHTTILE)))
		{
			dragging=true;   
			positionstartdragging=position;
			helpenabled_corrette=false;
			helpenabled_angoli=false;
			
		}
		else 
			bClickHandled = false;

		return bClickHandled;
	}
	
	public abstract void stopDragging();
	
	/**
	 * With the flag on, resets alpha to 255 so the pulsing overlay restarts, and returns false;
	 * with it off, returns true.
	 */
	public boolean checkActivateHelp_posizione()
	{
		boolean ret=true;
		
		if (!helpenabled_posizione)
			ret=true;
		else { 
		 
			alphahelpvalue=255;
			ret=false;
		}
		return ret;
	}
	
	public int drag( float xMark, float yMark,float x, float y)
	{ 

		// Without an active drag the current slot is returned.
		int targetposition=position;
		if (dragging)
		{
			// A new anchor folds the previous offset into Saved. Example: anchor 100, finger at
			// 130 gives Current 30; anchor 200 moves 30 into Saved, and finger at 210 gives
			// Current 10, total 40.
			if (xMark != mTranslateXStart) 
			{
				mTranslateXStart = xMark;
				mSavedTranslateXFactor+=mTranslateXCurrent;
			}
			if (yMark != mTranslateYStart) 
			{
				mTranslateYStart = yMark;
				mSavedTranslateYFactor +=mTranslateYCurrent;
			}
			
			mTranslateXCurrent =x - xMark;
			mTranslateYCurrent =y - yMark;
			
			targetposition=calcNearPosition();
		}
		return targetposition;
	}
	
	public int enddrag(float x, float y)
	{
		// Uses the last anchor without folding; the nearest-slot lookup reads xTranslated, which
		// update rebuilds from these offsets.
		mTranslateXCurrent =x - mTranslateXStart;
		mTranslateYCurrent =  y - mTranslateYStart;
		return calcNearPosition();
	}
	
	public boolean changepos( int newposition, int leavingposition)
	{
		boolean change=false;
		// Moves this tile into the slot the dragged tile left, but only if it is the tile in the
		// target slot; returns whether it moved.
		if (newposition ==position)
		{
			positionorig=position;
			position=leavingposition;
			updateboundings=true;
			helpenabled_corrette=false;
			helpenabled_angoli=false;
			change=true;
		}
		
		return change;
	}
	
	public boolean handlewinningroutine(int winningroutine)
	{
		boolean wonanim=true;
		// Returns false outside the winning routine so the caller does its normal update.
		if (winningroutine!=MainGameView.WR_NO)
		{
			if (!exit)
			{
				// Random jitter of the angle and x each frame.
				rotation+=GameManager.rnd.nextInt(10)-5;
				xTranslated+=GameManager.rnd.nextInt(10)-5;
				// Fall speed grows by position*8+5 per frame, so higher slots fall faster; slot 2
				// adds 21: speed 21, 42, 63, and y moves 21, 63, 126 in total.
				yaccelerate+=(position*8+5);
				yTranslated+=yaccelerate;
				if (yTranslated>GameManager.screenheight){
					exit=true;
				}
			}
		}
		else wonanim=false;
		return wonanim;
	}
	
	public abstract int calcNearPosition();
	
	public abstract void update(int winningroutine);
  
	public abstract void drawhelp_posizione(Canvas canvas) ;
	
	/**
	 * No square root; the result is only compared, and ordering is the same.
	 */
	public static float distSquared(float x1, float y1, float x2, float y2) 
	{
		float distX=x1-x2;
		float distY=y1-y2;
		return (distX *distX+distY*distY);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Bitmap getBmp() {
		return bmp;
	}

	public void setBmp(Bitmap bmp) {
		this.bmp = bmp;
	}

	public int getRotation() {
		return rotation;
	}

	/**
	 * Target set too, so no turn starts.
	 */
	public void setRotation(int rotation) {
		this.rotation = rotation;
		finalRotationValue=rotation;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Unlike changepos, leaves updateboundings untouched.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isHelpenabled_posizione() {
		return helpenabled_posizione;
	}

	public void setHelpenabled_posizione(boolean helpenabled_posizione) {
		this.helpenabled_posizione = helpenabled_posizione;
	}

	public boolean isHelpenabled_corrette() {
		return helpenabled_corrette;
	}

	public void setHelpenabled_corrette(boolean helpenabled_corrette) {
		this.helpenabled_corrette = helpenabled_corrette;
	}

	public boolean isHelpenabled_angoli() {
		return helpenabled_angoli;
	}

	public void setHelpenabled_angoli(boolean helpenabled_angoli) {
		this.helpenabled_angoli = helpenabled_angoli;
	}

	public boolean isExit() {
		return exit;
	}

	public void setExit(boolean exit) {
		this.exit = exit;
	}

	public int getRotating() {
		return rotating;
	}

	public void setRotating(int rotating) {
		this.rotating = rotating;
	}

	public int[] getSideIds() {
		return sideIds;
	}

	public void setSideIds(int[] sideIds) {
		this.sideIds = sideIds;
	}
	

	public void setIscorner(boolean iscorner) {
		this.iscorner = iscorner;
	}


}
