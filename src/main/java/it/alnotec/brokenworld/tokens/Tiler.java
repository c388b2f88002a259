/*
 * Draws the tiler character at the bottom of the screen with a speech blob above it that holds a
 * message, shrinking the font until the text fits inside the blob. Each public drawing method
 * builds a message from string resources, the user's help-token count or game counters, then hands
 * it to disegnafumettoetesto. That method calls preparatiler to load and size both bitmaps and
 * work out their screen rectangles, then draws them. The results stay in fields so ridisegna can
 * repaint them later without rebuilding anything.
 */
package it.alnotec.brokenworld.tokens;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import it.alnotec.brokenworld.BrokenWorld;
import it.alnotec.brokenworld.GameManager;
import it.alnotec.brokenworld.R;

public class Tiler {
	/* Disegna il piastrellista ed il relativo blob con la scritta richiesta */

	Bitmap bmptiler=null;
	/**
	 * Static, so it is shared by every instance; drawStaticLayoutText writes it and preparatiler
	 * reads it straight afterwards, so those two calls must stay in that order.
	 */
	private static StaticLayout mTextStaticLayout;
	Bitmap bmpfumettocompleto=null;
	
	/**
	 * Screen rectangle for bmptiler, filled by preparatiler; its top edge is where the blob
	 * rectangle ends.
	 */
	Rect recttiler=null;
	
	Rect rectfumettocompleto=null;

	
	
	/**
	 * Loads both bitmaps again on every call and overwrites the fields that ridisegna later
	 * reuses.
	 */
	private void preparatiler(Resources res, String testo,int restiler) {

		//this is the tiler image
		bmptiler = GameManager.getResizedBitmap(res, restiler);
		
		int widthtiler = bmptiler.getWidth();
		int heighttiler = bmptiler.getHeight();
		
		// A tiler taller than half the screen is scaled to fill the bottom half, keeping its
		// aspect ratio. Example: screen 480x800 and tiler 300x500 give ratio 400/500 = 0.8, a
		// scaled width of 240, left 120 and right 360.
		if (heighttiler>GameManager.screenheight/2) {
			recttiler =new Rect();
			recttiler.top=GameManager.screenheight/2;
			recttiler.bottom=GameManager.screenheight;
			float ratio = (GameManager.screenheight/2f)/heighttiler;
			recttiler.left=(int) ((GameManager.screenwidth-widthtiler*ratio)/2);
			recttiler.right=(int) (recttiler.left+widthtiler*ratio);
		} else {

			// Otherwise the tiler keeps its own size, sits against the bottom edge and is centred
			// horizontally.
			recttiler = new Rect();
			recttiler.top = GameManager.screenheight
					- bmptiler.getHeight();
			recttiler.bottom = GameManager.screenheight;
			recttiler.left = (GameManager.screenwidth - bmptiler
					.getWidth()) / 2;
			recttiler.right = recttiler.left + bmptiler.getWidth();

		}
		//This is the The blob that should go behind the text
		Bitmap bmpfumetto=GameManager.getResizedBitmap(res, R.drawable.fumetto);
		int widthfumetto=bmpfumetto.getWidth();
		int heightfumetto=bmpfumetto.getHeight();

		// The text may use 70% of the blob's width and 60% of its height, which leaves a margin
		// around it.
		drawStaticLayoutText(testo, (int)(widthfumetto*0.7),(int)(heightfumetto*0.6));
		int heighttesto = mTextStaticLayout.getHeight();
		int widthtesto = mTextStaticLayout.getWidth();
		
		// The blob grows to 1.2 times the text size when the text would not fit with a margin;
		// otherwise it keeps its own size plus one pixel. Within the 70%/60% limits above, the
		// second case is the usual one.
		int widthfumettocompleto = (int) (widthfumetto < widthtesto*1.2 ? widthtesto*1.2 : widthfumetto+1);
		int heightfumettocompleto = (int) (heightfumetto < heighttesto*1.2 ? heighttesto*1.2 : heightfumetto+1);

		// Caps the blob at half the screen height and scales its width by the same ratio. Example:
		// a 600-pixel blob on an 800-pixel screen gives ratio 400/600, so a 300-pixel width
		// becomes 200.
		if (heightfumettocompleto>GameManager.screenheight/2) {
			//resize
			float ratio = (GameManager.screenheight/2f)/heightfumettocompleto;
			heightfumettocompleto=GameManager.screenheight/2;
			widthfumettocompleto = (int) (widthfumettocompleto*ratio);
		}
	
		// Filtering is off (false), so the scaled blob is not smoothed.
		bmpfumettocompleto = Bitmap.createScaledBitmap(bmpfumetto, widthfumettocompleto, heightfumettocompleto, false);


		
		Canvas c1=new Canvas(bmpfumettocompleto);
		// Offsets that centre the text layout inside the blob; the text is drawn into the blob
		// bitmap itself.
		int translatex = (widthfumettocompleto-widthtesto)/2;
		int translatey = (heightfumettocompleto-heighttesto)/2;
		c1.translate(translatex, translatey);
		mTextStaticLayout.draw(c1);


		//now place the blob just over the tiler
		rectfumettocompleto=new Rect();
		rectfumettocompleto.left=(GameManager.screenwidth-widthfumettocompleto)/2;
		rectfumettocompleto.right=rectfumettocompleto.left + widthfumettocompleto;
		// The blob sits directly above the tiler and is centred horizontally on the screen.
		rectfumettocompleto.bottom=recttiler.top;
		rectfumettocompleto.top = rectfumettocompleto.bottom-heightfumettocompleto;

		
	}//preparatiler
	

	
	/**
	 * Rebuilds everything and draws the tiler first, so the blob is painted over it wherever the
	 * two overlap.
	 */
	public void disegnafumettoetesto (Resources res, Canvas canvas, String testo, int restiler) {

		preparatiler(res,testo,restiler);
		canvas.drawBitmap(bmptiler, null , recttiler, null);
		canvas.drawBitmap(bmpfumettocompleto, null, rectfumettocompleto, null);

		

	}

	public void disegnafumettoetesto (Resources res, Canvas canvas, int restesto, int restiler) {

		String testo = res.getString(restesto);		

		disegnafumettoetesto(res,canvas,testo,restiler);

		

	}
	
	/**
	 * A token count above 1 picks the plural ending; 1 or 0 picks the singular one.
	 */
	public void disegnarichiestahelp_posizione(Resources res, Canvas canvas,int restiler) {


		String spendhelp = res.getString(R.string.spendhelpposizionemsg1)
				+ BrokenWorld.user.getTothelptokens() + " ";
		if (BrokenWorld.user.getTothelptokens() > 1)
			spendhelp = spendhelp
					+ res.getString(R.string.spendhelpposizionemsg2p);
		else
			spendhelp = spendhelp
					+ res.getString(R.string.spendhelpposizionemsg2s);
		
		disegnafumettoetesto(res, canvas, spendhelp,restiler);

	}


	public void disegnarichiestahelp_corrette(Resources res, Canvas canvas,int restiler) {


		

		String spendhelp = res.getString(R.string.spendhelpcorrettemsg1)
				+ BrokenWorld.user.getTothelptokens() + " ";
		if (BrokenWorld.user.getTothelptokens() > 1)
			spendhelp = spendhelp
					+ res.getString(R.string.spendhelpcorrettemsg2p);
		else
			spendhelp = spendhelp
					+ res.getString(R.string.spendhelpcorrettemsg2s);

		disegnafumettoetesto(res, canvas, spendhelp,restiler);

	}
	

	public void disegnarichiestahelp_angoli(Resources res, Canvas canvas,int restiler) {


	

		String spendhelp = res.getString(R.string.spendhelpangolimsg1)
				+ BrokenWorld.user.getTothelptokens() + " ";
		if (BrokenWorld.user.getTothelptokens() > 1)
			spendhelp = spendhelp
					+ res.getString(R.string.spendhelpangolimsg2p);
		else
			spendhelp = spendhelp
					+ res.getString(R.string.spendhelpangolimsg2s);

		disegnafumettoetesto(res, canvas, spendhelp,restiler);

	}
	
	
	/**
	 * With no tokens, only the first line and the shared closing text are shown. Otherwise the
	 * count goes in with a plural or singular ending, followed by the same closing text.
	 */
	public void disegnarichiestabuyhelp (Resources res, Canvas canvas,int restiler) {


		String spendhelp;
		
		if (BrokenWorld.user.getTothelptokens()==0) {
			spendhelp=res.getString(R.string.buyhelpmsg1)+res.getString(R.string.buyhelpmsg12b);
			disegnafumettoetesto(res, canvas, spendhelp,restiler);
		} else {
			//	full message
			spendhelp=res.getString(R.string.buyhelpmsg2a)+BrokenWorld.user.getTothelptokens()+" ";
			if (BrokenWorld.user.getTothelptokens()>1) spendhelp+=res.getString(R.string.buyhelpmsg2p);
			else spendhelp+=res.getString(R.string.buyhelpmsg2s);
			spendhelp+=res.getString(R.string.buyhelpmsg12b);
			disegnafumettoetesto(res, canvas, spendhelp,restiler);
		}
	}
	
	//Disegna la richiesta di undo
	public void disegnarichiestaundo (Resources res, Canvas canvas,int restiler) {
		
        String undorequest = res.getString(R.string.undorequest);

        disegnafumettoetesto(res, canvas, undorequest,restiler);

		
	}
	
	public void disegnarichiestabuychiave (Resources res, Canvas canvas,int restiler, int buykeyrequestactive) {
		
		String offerta = new String("");
		
		
		// 0 selects the bronze-door offer and 1 the silver one; any other value counts the pieces
		// still missing out of 12.
		switch (buykeyrequestactive) {
		 case 0:
			 	offerta = res.getString(R.string.buyatbronzedoor);
			 	break;
		 case 1:
			 	offerta = res.getString(R.string.buyatsilverdoor);
			 	break;
		 default:
			 // Example: a highest unlocked level of 9 leaves 3 missing pieces, which gives the
			 // plural message with "3 ".
			 int missingpieces = 12-BrokenWorld.user.getMaxunlockedMondoLevel();
			 	// When no pieces are missing, the gold-door offer is shown instead of a piece
			 	// count.
			 	if (missingpieces==0) {
			 		
			 		offerta = res.getString(R.string.buyatgolddoor);
			 	} else {
				 	if (missingpieces==1) {
				 		
				 		offerta = res.getString(R.string.buypieces1)+"1 ";
				 		offerta += res.getString(R.string.buypiecess);
				 } else {
					 offerta = res.getString(R.string.buypieces1)+missingpieces+" ";
					 offerta += res.getString(R.string.buypiecesp);
				 }
			 	}
			 	break;
		}
		
		
        disegnafumettoetesto(res, canvas, offerta,restiler);

		
	}

	
	//disegna l'esito del check dal piastrellista
	public void disegnacheckpeggioratomsg (Resources res, Canvas canvas){
		
		String msg = new String (res.getString(R.string.checkpeggioratomsg1));
		
		// The number of correct positions is placed between the two halves of the message.
		msg+=GameManager.numofokpositions;
		msg+=res.getString(R.string.checkpeggioratomsg2);
		
		// The worsened and not-improved results use the tiler2 image, while the improved result
		// uses tiler3.
		disegnafumettoetesto(res, canvas, msg,R.drawable.tiler2);
	
		
	}

	//disegna l'esito del check dal piastrellista
		public void disegnachecknonmiglioratomsg (Resources res, Canvas canvas){
			
			String msg = new String (res.getString(R.string.checknonmiglioratomsg1));
			
			msg+=GameManager.numofokpositions;
			msg+=res.getString(R.string.checknonmiglioratomsg2);
			
			disegnafumettoetesto(res, canvas, msg,R.drawable.tiler2);
		
			
		}

	//disegna l'esito del check dal piastrellista
	public void disegnacheckmiglioratomsg (Resources res, Canvas canvas){
		
		String msg = new String (res.getString(R.string.checkmiglioratomsg1));
		
		msg+=GameManager.numofokpositions;
		msg+=res.getString(R.string.checkmiglioratomsg2);
		
		disegnafumettoetesto(res, canvas, msg,R.drawable.tiler3);
	
		
	}
	
	/**
	 * Draws only after a preparatiler call has filled the fields; before that, the method does
	 * nothing.
	 */
	public void ridisegna(Canvas canvas) {
		if ((bmptiler != null)&&(bmpfumettocompleto!=null)&&(rectfumettocompleto!=null)) {
			canvas.drawBitmap(bmptiler, null , recttiler, null);
			canvas.drawBitmap(bmpfumettocompleto, null, rectfumettocompleto, null);
		}
	}

	
	/*Questa funzione disegna il testo in una Bitmap larga textWidth, riducendo il font finche' il testo
	 * non sta nei limiti richiesti (textWidth, textHeight) */
	private static Bitmap drawText_OLD(String text, int textWidth, int textHeight) {
	    // Same setup as drawStaticLayoutText, except it starts at size 40, uses wider 1.3 line
	    // spacing and returns a bitmap.
	    TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
	    textPaint.setColor(0xFF4BADB6);
	    textPaint.setTextSkewX(-0.25f);
	    textPaint.setTypeface(GameManager.tf);
	    int fontsize0=40;
	    StaticLayout mTextLayout;
	    int textheight0;
	    int textwidth0;
	    boolean sizetrovata=false;
	    // Lowers the font size by one on each pass until the layout fits within both limits.
	    do {
	    	sizetrovata=true;
	    	textPaint.setTextSize(fontsize0);
		
	    	mTextLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.3f, 1.0f, true);

	    	//compute the total height 
	    	textheight0=mTextLayout.getHeight();

	    	// compute the width
	    	textwidth0=mTextLayout.getWidth();
	    	if ((textwidth0>textWidth)||(textheight0>textHeight)) {
	    		sizetrovata=false;
	    		fontsize0--;
	    	}
		    	
	    } while (sizetrovata==false);
	    
    	//create the bitmap
	    	Bitmap b = Bitmap.createBitmap(textWidth, mTextLayout.getHeight(), Bitmap.Config.RGB_565);

	    	// background
	    	Canvas c = new Canvas(b);
	    	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
	    	paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			
			c.drawPaint(paint);

	    	// the text
	    	c.save();
	    	c.translate(0, 0);
	    	mTextLayout.draw(c);
	    	c.restore();

	    	return b;
	    	
	    	
	    }
	
	/*Questa funzione prepara in mTextStaticLayout il testo richiesto, riducendo il font finche' il testo
	 * non sta nei limiti richiesti (textWidth, textHeight) */
	private static void  drawStaticLayoutText(String text, int textWidth, int textHeight) {
	    TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
	    // Fully opaque colour; the -0.25 skew slants the glyphs like italics.
	    textPaint.setColor(0xFF4BADB6);
	    textPaint.setTextSkewX(-0.25f);
	    textPaint.setTypeface(GameManager.tf);
	    int fontsize0=30;
	    int textheight0;
	    int textwidth0;
	    boolean sizetrovata=false;
	    // Starts at size 30 and lowers it by one on each pass until the layout is no wider than
	    // textWidth and no taller than textHeight; the last layout built stays in
	    // mTextStaticLayout.
	    do {
	    	sizetrovata=true;
	    	textPaint.setTextSize(fontsize0);
	    	mTextStaticLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.1f, 1.0f, true);
	    	
	    	// compute the total height
	    	textheight0=mTextStaticLayout.getHeight();

	    	// compute the width
	    	textwidth0=mTextStaticLayout.getWidth();
	    	if ((textwidth0>textWidth)||(textheight0>textHeight)) {
	    		sizetrovata=false;
	    		fontsize0--;
	    	}
		    	
	    } while (sizetrovata==false);
	 }

}
