/*
 * Places a tile on a 3x3 board, snaps it to the nearest cell after a drag, writes the side ids it
 * shows to each neighbour into the shared GameManager.boundaries table, and draws fading hint
 * icons. Cells are numbered 0 to 8 row by row: the column is position%3, the row is 0 below 3, 1
 * below 6 and 2 otherwise, and the top-left pixel is TOPX plus column times WIDTHTILE and TOPY
 * plus row times HEIGHTTILE. stopDragging asks calcNearPosition for a cell, snaps the coordinates,
 * clears the drag offsets and raises updateboundings. The next update then rewrites that cell's
 * boundary entries once and lowers the flag. drawhelp_posizione treats the cell whose number
 * equals id as the tile's home.
 */
package it.alnotec.brokenworld.tokens;

import android.graphics.Canvas;

import it.alnotec.brokenworld.GameManager;

/**
 * Drag state, rotation, side ids and the alpha fields used here are inherited, not declared in
 * this class; it supplies only the 3x3 geometry, the boundary wiring and the hint drawing.
 */
public class Tile3x3 extends Tile {
	
	@Override
	public void stopDragging() {		
		// A tile that is being dragged is the only one snapped; a call without a drag leaves
		// position, coordinates and offsets untouched.
		if (dragging) {
			// calc near 
			int nearposition = calcNearPosition();
			// move to the nearest position if needed
			if (positionstartdragging!=nearposition) {
				// The comparison only skips assigning the same value; position ends up as the
				// nearest cell either way.
				position = nearposition;
			}
			// Snap to the cell's top-left pixel; for example position 5 is column 2, row 1, giving
			// TOPX+2*WIDTHTILE and TOPY+HEIGHTTILE.
			xTop=GameManager.TOPX+(position%3==0?0:(position%3==1?GameManager.WIDTHTILE:GameManager.WIDTHTILE*2));
			yTop=GameManager.TOPY+(position<3?0:(position<6?GameManager.HEIGHTTILE:GameManager.HEIGHTTILE*2));
			// Setting the translated corner to the cell corner and zeroing every offset below
			// keeps update's sum xTop + current + saved equal to this corner on the next frame; a
			// leftover saved offset would shift the tile off its cell.
			xTranslated=xTop;
			yTranslated=yTop;
			mSavedTranslateYFactor=0;
			mSavedTranslateXFactor=0;
			mTranslateYCurrent=0;
			mTranslateXCurrent=0;
			mTranslateYStart=0;
			mTranslateXStart=0;
			dragging=false;
			// Makes the next update rewrite the boundary entries for the new cell and rerun the
			// position-help check.
			updateboundings=true;
		}		
	}
	
	/**
	 * Returns the index, from 0 to NUMTILES-1, of the cell whose top-left corner is closest by
	 * squared distance to the tile's current translated corner.
	 */
	@Override
	public int calcNearPosition() {	
		float x;
		float y;
		float currdistance;
		float distance=Float.MAX_VALUE;		
		// Falls back to the cell where the drag began if no distance compares below
		// Float.MAX_VALUE, as happens when a coordinate is NaN.
		int nearposition=positionstartdragging;
		for (int index=0;index<GameManager.NUMTILES;index++) {
			// Same row and column formula as stopDragging and update; any index of 6 or more lands
			// in row 2.
			x=GameManager.TOPX+(index%3==0?0:(index%3==1?GameManager.WIDTHTILE:GameManager.WIDTHTILE*2));
			y=GameManager.TOPY+(index<3?0:(index<6?GameManager.HEIGHTTILE:GameManager.HEIGHTTILE*2));			
			currdistance = distSquared(xTranslated, yTranslated, x, y);			
			// Strict less-than keeps the lower index on a tie, so a corner exactly halfway between
			// cells 0 and 1 snaps to 0.
			if (currdistance <distance) {
				distance=currdistance;
				nearposition=index;				
			}
		}
		return nearposition;
	}

	/**
	 * Per-frame step: rebuilds the drawn corner from position plus drag offsets, and when
	 * updateboundings is set, writes this tile's visible side ids into the shared boundary table.
	 */
	@Override
	public void update(int winningroutine) {		
		// if current winning routine and my position then
		if (handlewinningroutine(winningroutine)) {
			// When handlewinningroutine returns true, everything below is skipped, including a
			// pending boundary rewrite, which stays flagged for a later call.
			return;
		}
		
		handleSingleTapEndRotation();	
		
		xTop=GameManager.TOPX+(position%3==0?0:(position%3==1?GameManager.WIDTHTILE:GameManager.WIDTHTILE*2));
		yTop=GameManager.TOPY+(position<3?0:(position<6?GameManager.HEIGHTTILE:GameManager.HEIGHTTILE*2));
		// The drawn corner is the cell corner plus the live drag offset and the saved offset; both
		// are zero right after stopDragging.
		xTranslated = xTop + mTranslateXCurrent + mSavedTranslateXFactor;
		yTranslated = yTop + mTranslateYCurrent + mSavedTranslateYFactor;
		
		if (updateboundings) {
			// Each case writes only the faces that touch a neighbour, with sideId1 filled by the
			// left or upper tile and sideId2 by the right or lower one. Side-by-side edges: 0
			// (cells 0|1), 7 (1|2), 3 (3|4), 9 (4|5), 6 (6|7), 11 (7|8). Stacked edges: 1 (0/3), 2
			// (1/4), 8 (2/5), 4 (3/6), 5 (4/7), 10 (5/8). A position outside 0 to 8 writes
			// nothing.
			switch (this.position) {		
			case 0:
				// At rotation 0, getSideIds() indices 0, 1, 2, 3 face up, right, down and left,
				// and a face shows index (face - rotation/90) mod 4, so the right face at rotation
				// 90 shows index 0. Any rotation other than 0, 90 or 180 takes the last branch,
				// like 270.
				GameManager.boundaries[0].sideId1=(rotation==0?getSideIds()[1]:(rotation==90?getSideIds()[0]:(rotation==180?getSideIds()[3]:getSideIds()[2])));
				// Bottom face of cell 0 feeds the edge shared with cell 3; at rotation 180 it
				// shows getSideIds()[0].
				GameManager.boundaries[1].sideId1=(rotation==0?getSideIds()[2]:(rotation==90?getSideIds()[1]:(rotation==180?getSideIds()[0]:getSideIds()[3])));
				break;
			case 1:
				// Left face of cell 1, paired with cell 0's right face in boundaries[0].
				GameManager.boundaries[0].sideId2=(rotation==0?getSideIds()[3]:(rotation==90?getSideIds()[2]:(rotation==180?getSideIds()[1]:getSideIds()[0])));
				GameManager.boundaries[7].sideId1=(rotation==0?getSideIds()[1]:(rotation==90?getSideIds()[0]:(rotation==180?getSideIds()[3]:getSideIds()[2])));
				GameManager.boundaries[2].sideId1=(rotation==0?getSideIds()[2]:(rotation==90?getSideIds()[1]:(rotation==180?getSideIds()[0]:getSideIds()[3])));
				break;
			case 2:
				GameManager.boundaries[7].sideId2=(rotation==0?getSideIds()[3]:(rotation==90?getSideIds()[2]:(rotation==180?getSideIds()[1]:getSideIds()[0])));
				GameManager.boundaries[8].sideId1=(rotation==0?getSideIds()[2]:(rotation==90?getSideIds()[1]:(rotation==180?getSideIds()[0]:getSideIds()[3])));
				break;
			case 3:
				// Top face: rotation 0 shows getSideIds()[0], and rotation 90 shows
				// getSideIds()[3].
				GameManager.boundaries[1].sideId2=(rotation==0?getSideIds()[0]:(rotation==90?getSideIds()[3]:(rotation==180?getSideIds()[2]:getSideIds()[1])));
				GameManager.boundaries[3].sideId1=(rotation==0?getSideIds()[1]:(rotation==90?getSideIds()[0]:(rotation==180?getSideIds()[3]:getSideIds()[2])));
				GameManager.boundaries[4].sideId1=(rotation==0?getSideIds()[2]:(rotation==90?getSideIds()[1]:(rotation==180?getSideIds()[0]:getSideIds()[3])));
				break;
			case 4:
				// Cell 4 is the only cell with four neighbours, so it fills four entries: top,
				// right, bottom and left.
				GameManager.boundaries[2].sideId2=(rotation==0?getSideIds()[0]:(rotation==90?getSideIds()[3]:(rotation==180?getSideIds()[2]:getSideIds()[1])));
				GameManager.boundaries[9].sideId1=(rotation==0?getSideIds()[1]:(rotation==90?getSideIds()[0]:(rotation==180?getSideIds()[3]:getSideIds()[2])));
				GameManager.boundaries[5].sideId1=(rotation==0?getSideIds()[2]:(rotation==90?getSideIds()[1]:(rotation==180?getSideIds()[0]:getSideIds()[3])));
				GameManager.boundaries[3].sideId2=(rotation==0?getSideIds()[3]:(rotation==90?getSideIds()[2]:(rotation==180?getSideIds()[1]:getSideIds()[0])));
				break;
			case 5:
				GameManager.boundaries[8].sideId2=(rotation==0?getSideIds()[0]:(rotation==90?getSideIds()[3]:(rotation==180?getSideIds()[2]:getSideIds()[1])));
				GameManager.boundaries[10].sideId1=(rotation==0?getSideIds()[2]:(rotation==90?getSideIds()[1]:(rotation==180?getSideIds()[0]:getSideIds()[3])));
				GameManager.boundaries[9].sideId2=(rotation==0?getSideIds()[3]:(rotation==90?getSideIds()[2]:(rotation==180?getSideIds()[1]:getSideIds()[0])));
				break;
			case 6:
				GameManager.boundaries[4].sideId2=(rotation==0?getSideIds()[0]:(rotation==90?getSideIds()[3]:(rotation==180?getSideIds()[2]:getSideIds()[1])));
				GameManager.boundaries[6].sideId1=(rotation==0?getSideIds()[1]:(rotation==90?getSideIds()[0]:(rotation==180?getSideIds()[3]:getSideIds()[2])));
				break;
			case 7:
				GameManager.boundaries[5].sideId2=(rotation==0?getSideIds()[0]:(rotation==90?getSideIds()[3]:(rotation==180?getSideIds()[2]:getSideIds()[1])));
				GameManager.boundaries[11].sideId1=(rotation==0?getSideIds()[1]:(rotation==90?getSideIds()[0]:(rotation==180?getSideIds()[3]:getSideIds()[2])));
				GameManager.boundaries[6].sideId2=(rotation==0?getSideIds()[3]:(rotation==90?getSideIds()[2]:(rotation==180?getSideIds()[1]:getSideIds()[0])));
				break;
			case 8:
				GameManager.boundaries[10].sideId2=(rotation==0?getSideIds()[0]:(rotation==90?getSideIds()[3]:(rotation==180?getSideIds()[2]:getSideIds()[1])));
				GameManager.boundaries[11].sideId2=(rotation==0?getSideIds()[3]:(rotation==90?getSideIds()[2]:(rotation==180?getSideIds()[1]:getSideIds()[0])));
				break;
			}			
			// Runs only after a snap has rewritten this cell's entries, not on every frame.
			checkActivateHelp_posizione();
			// Clearing the flag limits the rewrite to one update per drop.
			updateboundings=false;
		}
		
	}
	
	/**
	 * Draws the hint at the translated corner, fading by ALPHAHELPDELTA per call. It shows an
	 * arrow toward the home cell while position differs from id. Otherwise it shows a rotate icon
	 * while rotation is nonzero, or an ok icon once rotation is zero.
	 */
	@Override
	public void drawhelp_posizione(Canvas canvas) {		
		// The decrement runs on every call before any branch, so the fade speed follows how often
		// this method is called.
		alphahelpvalue-=Tile.ALPHAHELPDELTA;	
		// se in posizione mostro il comando di rotazione --> check
		if (position!=id) {	
			if (alphahelpvalue<Tile.ALPHAHELPFINAL) {
				// Restarting at full opacity makes the arrow pulse repeatedly instead of fading
				// out once.
				alphahelpvalue=255;
			}
			paintalphahelp.setAlpha(alphahelpvalue);
			// mostro verso dove deve andare --> cerchio con freccia verso
			canvas.save();			
			/*
				Id Tile 	Posizione Finale
					0		0
					1		1
					2		2
					3		3
					4		4
					5		5
					6		6
					7		7
					8		8			
			 */
			switch (position) {
				case 0:
					//0:0=inside TopLeft
					switch (id) {
						case 1:case 2:
							// >------v
							canvas.rotate(90, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 3:case 6:
							// v------v
							canvas.rotate(180, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 5:
							// v----->
							canvas.rotate(113, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 7:
							// v--->^
							canvas.rotate(157, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						// The default here serves ids 4 and 8, both on the down-right diagonal at
						// 135; id 0 never reaches it because equal position and id take the else
						// branch.
						default:
							// v-->v
							canvas.rotate(135, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break; 
					}
					break;
				case 1:
					//1:1=inside Top
					switch (id) {
						case 0:
							// v-----^
							canvas.rotate(-90, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break; 
						case 2:
							// >------v
							canvas.rotate(90, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 3:
							// >--->^
							canvas.rotate(-135, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 7:case 4:
							// ^----^
							canvas.rotate(180, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 5:
							// >----^
							canvas.rotate(135, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 6:
							// >--v
							canvas.rotate(-157, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						default:
							// >---->
							canvas.rotate(157, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
					}
					break;
				case 2:
					//2:2=inside TopRight
					switch (id) {
						case 0:case 1:
							// ^------^
							canvas.rotate(-90, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 3:
							// ^--->^
							canvas.rotate(-113, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 5:case 8:							
							// <------<
							canvas.rotate(180, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 4:case 6:
							// v---v
							canvas.rotate(-135, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break; 
						default:
							// ^--->v
							canvas.rotate(-157, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);						
							break;
					}
					break;
				case 3:
					//3:3=inside Left
					switch (id) {
						// No rotation call: id 0 lies directly above cell 3, so the arrow is drawn
						// unrotated.
						case 0:
							//  >
							//  |
							//  v
							break;
						case 1:
							// >--v
							canvas.rotate(45, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 2:
							// >-->^
							canvas.rotate(67, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 4:case 5:
							// ^---^
							canvas.rotate(90, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 6:
							// ^-----^
							canvas.rotate(180, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 7:
							// ^--<
							canvas.rotate(135, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						default:
							// ^---<
							canvas.rotate(113, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);						
							break;
					}
					break;
				case 4:
					//4:4=inside Middle
					switch (id) {
						case 0:
							// >--^
							canvas.rotate(-45, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 1:
							//  >
							//  v
							break;
						case 2:
							// v--v
							canvas.rotate(45, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 3:
							// >-->v
							canvas.rotate(-90, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 5:
							// ^--^
							canvas.rotate(90, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 6:
							// ^--<
							canvas.rotate(-135, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 7:
							// >---<
							canvas.rotate(180, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						default:
							// >--->
							canvas.rotate(135, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
					}
					break;
				case 5:
					//5:5=inside Right
					switch (id) {
						case 0:
							// <-^
							canvas.rotate(-67, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);							
							break;
						case 1:
							// <--^
							canvas.rotate(-45, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);							
							break;
						case 2:
							// <
							// |
							// v
							break;
						case 3:case 4:
							// v---v
							canvas.rotate(-90, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);							
							break;
						case 6:
							// v-->v
							canvas.rotate(-113, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);							
							break;
						case 7:
							// v--v
							canvas.rotate(-135, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);							
							break;
						default:
							// <---
							canvas.rotate(180, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);							
							break;
					}
					break;
				case 6:
					//6:6=inside BottomLeft
					switch (id) {
						// Cells 0 and 3 are both straight above cell 6, so the unrotated arrow
						// serves both.
						case 0:case 3:
							// ^-----^	
							break;
						case 1:
							// ^---^
							canvas.rotate(23, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 2:case 4:
							// <---<
							canvas.rotate(45, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 7:case 8:
							// <-----<
							canvas.rotate(90, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						default:
							// <--^
							canvas.rotate(67, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break; 
					}
					break;
				case 7:
					//7:7=inside Bottom
					switch (id) {
						case 1:case 4:
							// ^		
							break;
						case 0:
							// ^\
							canvas.rotate(-23, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 2:
							// ^-->
							canvas.rotate(23, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 3:
							// /<--
							canvas.rotate(-45, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 5:
							// v--/
							canvas.rotate(45, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 6:
							// <--v
							canvas.rotate(-90, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						default:
							// <---v
							canvas.rotate(90, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
					}
					break;
				case 8:
					//8:8=inside BottomRight
					switch (id) {
						// Ids 0 and 4 share the up-left diagonal from cell 8, hence -45.
						case 0:case 4:
							// \
							canvas.rotate(-45, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 1:
							// \\
							canvas.rotate(-23, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						case 2:case 5:
							// --\
							break;
						case 6:case 7:
							// v<--
							canvas.rotate(-90, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
						default:
							// v\
							canvas.rotate(-67, xTranslated + GameManager.centerxhelp, yTranslated + GameManager.centeryhelp);
							break;
					}
					break;
			}
			// The bitmap is drawn between save and restore, so only it is rotated; restore keeps
			// the rotation from affecting later draws on the same canvas.
			canvas.drawBitmap(GameManager.bmphelpup,xTranslated+GameManager.xhelp, yTranslated+GameManager.yhelp,paintalphahelp);
			canvas.restore();	
						
		}
		else { // se rettificata e in posizione mostro un ok
			// mostro il segno del check in fade
			// controllo se già in posizione, in caso ok
			if (rotation!=0) {
				if (alphahelpvalue<Tile.ALPHAHELPFINAL) {
					alphahelpvalue=255;
				}
				paintalphahelp.setAlpha(alphahelpvalue);
				canvas.drawBitmap(GameManager.bmphelprotate,xTranslated+GameManager.xhelp, yTranslated+GameManager.yhelp,paintalphahelp);
			}
			else {
				// Upright in the home cell: the alpha is clamped instead of restarted, so the ok
				// icon fades once and then holds at ALPHAHELPFINAL.
				if (alphahelpvalue < Tile.ALPHAHELPFINAL) {
					alphahelpvalue=Tile.ALPHAHELPFINAL;
				}
				paintalphahelp.setAlpha(alphahelpvalue);
				canvas.drawBitmap(GameManager.bmphelpok,xTranslated+GameManager.xhelp, yTranslated+GameManager.yhelp,paintalphahelp);
			}			
		}
	}		


}
