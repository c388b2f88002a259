/*
 * Places and draws one tile of a board laid out as two columns by three rows, with slots 0 to 5
 * read left to right, then top to bottom. When a drag ends, stopDragging snaps the tile to the
 * slot chosen by calcNearPosition and flags the shared boundaries for refresh. Each frame, update
 * recomputes screen coordinates from the slot plus the drag offsets and, once per flagged
 * placement, writes the tile's rotated side ids into GameManager.boundaries. drawhelp_posizione
 * draws a pulsing hint: an arrow toward the tile's correct slot, a rotate icon, or a fading ok
 * icon.
 */
package it.alnotec.brokenworld.tokens;

import android.graphics.Canvas;

import it.alnotec.brokenworld.GameManager;

/**
 * Slot geometry used by three methods: position%2 gives an x offset of 0 or WIDTHTILE, and
 * position<2, <4 or otherwise gives a y offset of 0, 1 or 2 HEIGHTTILE, so slot 3 sits at
 * (TOPX+WIDTHTILE, TOPY+HEIGHTTILE).
 */
public class Tile3x2 extends Tile {

	@Override
	public void stopDragging() {
		if (dragging){
			// The nearest slot is measured from where the tile was dropped, before any coordinates
			// are reset.
			int nearposition = calcNearPosition();

			//assegnazione posizione
			if (positionstartdragging != nearposition)
				this.position = nearposition;

			//assegnazione topx - topy
			xTop = GameManager.TOPX + (position%2==0?0:GameManager.WIDTHTILE);
			yTop =GameManager.TOPY + (position<2?0:(position<4?GameManager.HEIGHTTILE:2*GameManager.HEIGHTTILE));

			//assegnazione traslazioni 
			xTranslated = xTop;
			yTranslated = yTop;

			// Zeroing the current, saved and start offsets makes update's sum xTop + current +
			// saved land exactly on the slot; if they were kept, the next frame would shift the
			// tile off the grid.
			mSavedTranslateYFactor = 0; 
			mSavedTranslateXFactor = 0;
			mTranslateYCurrent = 0;
			mTranslateXCurrent = 0;

			mTranslateYStart = 0;
			mTranslateXStart = 0;

			dragging = false;
			// The boundary rewrite is requested even when the tile falls back to its starting
			// slot, so the boundary values for that slot are written again.
			updateboundings = true;
		}
	}

	@Override
	public int calcNearPosition() {
		// If no distance compares lower, for example when NUMTILES is 0, the tile keeps
		// positionstartdragging.
		float mindistance = Float.MAX_VALUE;

		int nearposition = positionstartdragging;

		for (int i=0; i<GameManager.NUMTILES;i++){
			float offsetX = GameManager.TOPX + (i%2==0?0:GameManager.WIDTHTILE);
			float offsetY =GameManager.TOPY + (i<2?0:(i<4?GameManager.HEIGHTTILE:2*GameManager.HEIGHTTILE));
			// Example with TOPX=TOPY=0 and tiles of 100 by 100, dropped at (130,90): slot 1 at
			// (100,0) scores 900+8100=9000, while slot 3 at (100,100) scores 900+100=1000 and
			// wins.
			float currdistance = distSquared(xTranslated, yTranslated, offsetX, offsetY);
			// The strict comparison keeps the lower slot index when two distances tie.
			if (currdistance < mindistance){
				mindistance = currdistance;
				nearposition = i;
			}
		}
		return nearposition;

	}

	@Override
	public void update(int winningroutine) {
		
		// Tap handling, repositioning and boundary writes are all skipped on frames where
		// handlewinningroutine returns true.
		if (!handlewinningroutine(winningroutine)){
			//verifica se è stato fatto un click...
			handleSingleTapEndRotation();

			xTop = GameManager.TOPX + (position%2==0?0:GameManager.WIDTHTILE); 
			yTop =GameManager.TOPY + (position<2?0:(position<4?GameManager.HEIGHTTILE:2*GameManager.HEIGHTTILE)); 
	
			// The live drag offset plus the saved offset moves the tile away from its slot corner
			// while it is being dragged.
			xTranslated = xTop + mTranslateXCurrent + mSavedTranslateXFactor;
			yTranslated = yTop + mTranslateYCurrent + mSavedTranslateYFactor; 
			
			if (updateboundings){
				// Boundaries 0, 3 and 6 join the horizontal pairs 0-1, 2-3 and 4-5, and boundaries
				// 1, 2, 4 and 5 join the vertical pairs 0-2, 1-3, 2-4 and 3-5. The upper or left
				// tile fills sideId1 and the other fills sideId2.
				switch (position) {
	
				case 0:
					// At rotation 0, index 1 faces the right neighbour and index 2 faces the one
					// below. Each 90 degrees moves every index back by one, so at 90 the right
					// side is getSideIds()[0]. Any rotation other than 0, 90 or 180 is treated as
					// 270.
					GameManager.boundaries[0].sideId1 = (rotation == 0 ? getSideIds()[1] : (rotation == 90 ? getSideIds()[0] : (rotation == 180 ? getSideIds()[3] : getSideIds()[2])));
					GameManager.boundaries[1].sideId1 = (rotation == 0 ? getSideIds()[2] : (rotation == 90  ? getSideIds()[1] : (rotation == 180 ? getSideIds()[0] : getSideIds()[3])));
					break;
	
				case 1:
					GameManager.boundaries[0].sideId2 = (rotation == 0 ? getSideIds()[3] : (rotation == 90  ? getSideIds()[2] : (rotation == 180 ? getSideIds()[1] : getSideIds()[0])));
					GameManager.boundaries[2].sideId1 = (rotation == 0 ? getSideIds()[2] : (rotation == 90  ? getSideIds()[1] : (rotation == 180 ? getSideIds()[0] : getSideIds()[3])));
						
					break;
	
				case 2:
					GameManager.boundaries[1].sideId2 = (rotation == 0 ? getSideIds()[0] : (rotation == 90  ? getSideIds()[3] : (rotation == 180 ? getSideIds()[2] : getSideIds()[1])));
					GameManager.boundaries[3].sideId1 = (rotation == 0 ? getSideIds()[1] : (rotation == 90  ? getSideIds()[0] : (rotation == 180 ? getSideIds()[3] : getSideIds()[2])));
					GameManager.boundaries[4].sideId1 = (rotation == 0 ? getSideIds()[2] : (rotation == 90  ? getSideIds()[1] : (rotation == 180 ? getSideIds()[0] : getSideIds()[3])));
	
					break;
	
				case 3:
					GameManager.boundaries[2].sideId2 = (rotation == 0 ? getSideIds()[0] : (rotation == 90 ? getSideIds()[3] : (rotation == 180 ? getSideIds()[2] : getSideIds()[1])));
					GameManager.boundaries[3].sideId2 = (rotation == 0 ? getSideIds()[3] : (rotation == 90  ? getSideIds()[2] : (rotation == 180 ? getSideIds()[1] : getSideIds()[0])));
					GameManager.boundaries[5].sideId1 = (rotation == 0 ? getSideIds()[2] : (rotation == 90  ? getSideIds()[1] : (rotation == 180 ? getSideIds()[0] : getSideIds()[3])));
	
					break;
	
				case 4:
					GameManager.boundaries[4].sideId2 = (rotation == 0 ? getSideIds()[0] : (rotation == 90 ? getSideIds()[3] : (rotation == 180 ? getSideIds()[2] : getSideIds()[1])));
					GameManager.boundaries[6].sideId1 = (rotation == 0 ? getSideIds()[1] : (rotation == 90 ? getSideIds()[0] : (rotation == 180 ? getSideIds()[3] : getSideIds()[2])));
	
					break;
	
				case 5:
					GameManager.boundaries[5].sideId2 = (rotation == 0 ? getSideIds()[0] : (rotation == 90 ? getSideIds()[3] : (rotation == 180 ? getSideIds()[2] : getSideIds()[1])));
					GameManager.boundaries[6].sideId2 = (rotation == 0 ? getSideIds()[3] : (rotation == 90  ? getSideIds()[2] : (rotation == 180 ? getSideIds()[1] : getSideIds()[0])));
	
					break;
				}
				this.checkActivateHelp_posizione();
				// Clearing the flag limits these writes to one pass per placement, until
				// stopDragging sets it again.
				updateboundings = false;
			}
		}
	}

	@Override
	public void drawhelp_posizione(Canvas canvas) {
		// Alpha drops on every draw call; the branches below decide whether it wraps back to 255
		// to pulse or stops at ALPHAHELPFINAL.
		alphahelpvalue -= Tile.ALPHAHELPDELTA;
		if (position != id){
			if (alphahelpvalue < Tile.ALPHAHELPFINAL)
				alphahelpvalue = 255;
			paintalphahelp.setAlpha(alphahelpvalue);
			
			// Save and restore keep the arrow's rotation from affecting later drawing on the same
			// canvas.
			canvas.save();
			
			// orient the arrow from the current position towards the tile's correct position
			switch (this.position) {
			// Canvas.rotate turns clockwise around the help centre, so from slot 0 a target in
			// slot 1, to the right, gets 90, and targets in slots 2 or 4, below, get 180.
			case 0:
				if (id == 1)
					canvas.rotate(90,(xTranslated + GameManager.centerxhelp), (yTranslated + GameManager.centeryhelp)); 
				else if (id == 2 || id == 4)
					canvas.rotate(180,(xTranslated + GameManager.centerxhelp), (this.yTranslated + GameManager.centeryhelp));
				else if (id == 3)
					canvas.rotate(135,(xTranslated + GameManager.centerxhelp), (this.yTranslated+ GameManager.centeryhelp));
				else canvas.rotate(157, (this.xTranslated + GameManager.centerxhelp), (this.yTranslated + GameManager.centeryhelp));
			break;
			
			case 1: 
				if (id == 0)
					canvas.rotate(-90,(this.xTranslated + GameManager.centerxhelp), (this.yTranslated + GameManager.centeryhelp)); 
				else if (id == 3 || id == 5)
					canvas.rotate(180, (this.xTranslated + GameManager.centerxhelp), (this.yTranslated+ GameManager.centeryhelp));
				else if (id == 2)
					 canvas.rotate(-135, (this.xTranslated + GameManager.centerxhelp), (this.yTranslated + GameManager.centeryhelp));
				else canvas.rotate(-157, (this.xTranslated + GameManager.centerxhelp), (this.yTranslated + GameManager.centeryhelp));
				break;
			
			case 2:
				// Targets straight above, such as slot 0 seen from slot 2, match no branch and
				// leave the arrow unrotated.
				if (id == 1)
					canvas.rotate(45,(this.xTranslated + GameManager.centerxhelp), (this.yTranslated + GameManager.centeryhelp)); 
				else if (id == 3) 
						canvas.rotate(90,(this.xTranslated + GameManager.centerxhelp),(this.yTranslated + GameManager.centeryhelp));
				else if (id == 4)
						canvas.rotate(180,(this.xTranslated + GameManager.centerxhelp),(this.yTranslated + GameManager.centeryhelp));
				else if (id == 5) canvas.rotate(135, (this.xTranslated + GameManager.centerxhelp), (this.yTranslated + GameManager.centeryhelp));
				break;
		
			case 3: 
				if (id == 0)
					canvas.rotate(-45,(xTranslated + GameManager.centerxhelp), (yTranslated + GameManager.centeryhelp)); 
				else if (id == 2)
					canvas.rotate(-90, (xTranslated + GameManager.centerxhelp), (yTranslated + GameManager.centeryhelp));
				else if (id == 4)
							canvas.rotate(-135, (xTranslated + GameManager.centerxhelp),(yTranslated + GameManager.centeryhelp));
				else if (id == 5)
					canvas.rotate(180, (xTranslated + GameManager.centerxhelp),(yTranslated + GameManager.centeryhelp));
				break;
		
			case 4:
				if (id == 1)
					canvas.rotate(23,(xTranslated + GameManager.centerxhelp), (yTranslated + GameManager.centeryhelp)); 
				else if (id == 3)
					canvas.rotate(45, (this.xTranslated + GameManager.centerxhelp), (this.yTranslated + GameManager.centeryhelp));
				else if (id == 5)
					canvas.rotate(90, (this.xTranslated + GameManager.centerxhelp), (this.yTranslated + GameManager.centeryhelp));
				break;
				
			case 5:
				if (id == 0)
					canvas.rotate(-23, (this.xTranslated + GameManager.centerxhelp), (this.yTranslated + GameManager.centeryhelp)); 
				else if (id == 2)
					 canvas.rotate(-45, (this.xTranslated + GameManager.centerxhelp), (this.yTranslated + GameManager.centeryhelp));
				else if (id == 4)
					 canvas.rotate(-90, (this.xTranslated + GameManager.centerxhelp), (this.yTranslated + GameManager.centeryhelp));
				break;
			}
			canvas.drawBitmap(GameManager.bmphelpup, (this.xTranslated + GameManager.xhelp),(this.yTranslated + GameManager.yhelp), paintalphahelp);
		    canvas.restore();
		      
		} else{
			// The slot is correct but the tile is turned, so a pulsing rotate icon is drawn
			// instead of the arrow.
			if (rotation != 0){
				if (alphahelpvalue < Tile.ALPHAHELPFINAL)
					alphahelpvalue = 255;
				paintalphahelp.setAlpha(alphahelpvalue);
				canvas.drawBitmap(GameManager.bmphelprotate, (this.xTranslated + GameManager.xhelp),(this.yTranslated + GameManager.yhelp), paintalphahelp);
			}else{
				// Clamping rather than wrapping lets the ok icon fade once and then stay at
				// ALPHAHELPFINAL.
				if (alphahelpvalue < Tile.ALPHAHELPFINAL)
					alphahelpvalue = Tile.ALPHAHELPFINAL;
				paintalphahelp.setAlpha(alphahelpvalue);
				canvas.drawBitmap(GameManager.bmphelpok, (this.xTranslated + GameManager.xhelp),(this.yTranslated + GameManager.yhelp), paintalphahelp);
			}

		}
	}
}
