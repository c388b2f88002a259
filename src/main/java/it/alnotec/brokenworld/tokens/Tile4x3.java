/*
 * Places and moves one puzzle tile on a board of 3 columns by 4 rows, with cells numbered 0 to 11
 * row by row, so a cell's column is position % 3 and its row grows by one every 3 numbers. While
 * the tile is dragged, update() draws it at its cell corner plus the drag offsets. stopDragging()
 * snaps it to the cell chosen by calcNearPosition(), clears the offsets and raises
 * updateboundings. The next update() then writes the tile's side ids, shifted by its rotation,
 * into the shared GameManager.boundaries entries around its cell. drawhelp_posizione() draws a
 * pulsing hint that turns toward cell id while the tile sits elsewhere, and a rotate or ok bitmap
 * once it is there.
 */
package it.alnotec.brokenworld.tokens;

import android.graphics.Canvas;

import it.alnotec.brokenworld.GameManager;

/**
 * Only the 3-by-4 geometry, the boundary table and the hint angles are defined here; fields such
 * as position, rotation, dragging and the translate factors are inherited and read or written
 * directly.
 */
public class Tile4x3 extends Tile {

	

	/**
	 * Adds no state of its own, so a new tile starts exactly as the Tile constructor leaves it.
	 */
	public Tile4x3() {
		super();
	}

	/**
	 * Ends a drag by snapping the tile to the nearest cell and then dropping every leftover
	 * offset, so the next update() draws it exactly on that cell's corner and republishes its
	 * sides.
	 */
	@Override
	public void stopDragging() {		
		// Nothing happens unless a drag is in progress, so a stray release without a drag leaves
		// position, offsets and boundaries untouched.
		if (dragging ) {
			// seleziono la posizione piu' vicina
			int nearposition = calcNearPosition();
			// When the snap lands back on the start cell, position keeps its current value;
			// otherwise the tile takes the new cell.
			if ( positionstartdragging != nearposition ) {
				// cambiano le posizioni delle tile da scambiare
				position = nearposition;
			}
			// Column from position % 3: 0 adds nothing, 1 adds one tile width and 2 adds two; for
			// position 7 this gives TOPX + WIDTHTILE.
			xTop = GameManager.TOPX + ( ( (position % 3) == 0 ) ? 0  : ( ( (position % 3) == 1 ) ? GameManager.WIDTHTILE : GameManager.WIDTHTILE*2 ) );
			// Row from thresholds 3, 6 and 9, giving 0 to 3 tile heights; position 7 falls in the
			// third band, so yTop = TOPY + 2 * HEIGHTTILE.
			yTop = GameManager.TOPY + ( ((position < 3) ? 0 : ((position < 6) ? GameManager.HEIGHTTILE : ((position < 9) ? GameManager.HEIGHTTILE*2 : GameManager.HEIGHTTILE*3 ) )));
			// Drawn position is set to the snapped corner at once, so the tile does not stay at
			// the release point before the next update().
			xTranslated = xTop;
			yTranslated = yTop;
			// update() adds the current and saved translate factors to xTop and yTop each frame;
			// leaving any of them non-zero would push the tile off its cell after the snap.
			mSavedTranslateYFactor =0;
			mSavedTranslateXFactor =0;
			mTranslateYCurrent =0;
			mTranslateXCurrent =0;
			mTranslateYStart=0;
			mTranslateXStart=0;

			// Clearing dragging before the next update() stops further drag handling from moving
			// the snapped tile.
			dragging = false;
			// Raised so that the next update() writes this tile's sides into the boundaries for
			// its new cell and reruns the placement help check.
			updateboundings = true;
			
		} 

	}


	/**
	 * Returns the cell whose top-left corner gives the smallest distSquared value from the tile's
	 * current drawn corner, using the same column and row formula as stopDragging().
	 */
	@Override
	public int calcNearPosition() {
		int nearposition = 0;
		float distance = Float.MAX_VALUE;
		float currdistance;
		float x;
		float y;
		// Starting from the drag's starting cell means that if no candidate beats Float.MAX_VALUE,
		// or NUMTILES is 0, the tile falls back to where it began.
		nearposition = positionstartdragging;
		// Walks cells 0 to NUMTILES - 1; any index from 9 upward is placed in the fourth row by
		// the formula below.
		for ( int i=0; i<GameManager.NUMTILES; i++){
			// trovo il vertice piu vicino
			x = GameManager.TOPX + ( ( ( i % 3) == 0 ) ? 0  : ( ( ( i % 3) == 1 ) ? GameManager.WIDTHTILE : GameManager.WIDTHTILE*2 ) );
			y = GameManager.TOPY + ( ((i < 3) ? 0 : ((i < 6) ? GameManager.HEIGHTTILE : ((i < 9) ? GameManager.HEIGHTTILE*2 : GameManager.HEIGHTTILE*3 ) )));
			// Measured from xTranslated and yTranslated, the drawn corner including drag offsets,
			// not from xTop, so the pick follows where the finger left the tile.
			currdistance = distSquared(xTranslated,yTranslated,x,y);
			// Strict comparison means that on an exact tie the lower-numbered cell wins.
			if  ( currdistance <  distance ) {
				distance = currdistance;
				nearposition = i;
			}
		}		
		return nearposition;
	}

	/**
	 * Per-frame refresh: it yields to the winning routine, then recomputes the drawn corner from
	 * position and offsets, and only when updateboundings is set republishes this tile's sides.
	 */
	@Override
	public void update(int winningroutine) {
		// When handlewinningroutine() returns true, the rest of the frame is skipped, so neither
		// the drawn corner nor the boundaries are refreshed.
		if ( handlewinningroutine(winningroutine)) {
			return;
		}
		// Runs before the corner and the boundary block, so any rotation this step leaves is the
		// one used for the side lookup below.
		handleSingleTapEndRotation( );
		// Same column and row mapping as stopDragging(); for position 11 this is column 2 and row
		// 3.
		xTop = GameManager.TOPX + ( ((position % 3) == 0) ? 0 : ((position % 3) == 1) ? GameManager.WIDTHTILE : GameManager.WIDTHTILE*2);
		yTop = GameManager.TOPY + ((position < 3) ? 0 : ((position < 6) ? GameManager.HEIGHTTILE : ((position < 9) ? GameManager.HEIGHTTILE*2 : GameManager.HEIGHTTILE*3)));
		// Drawn corner = cell corner + current drag offset + saved drag offset; with all three
		// offsets zero the tile sits exactly on its cell.
		xTranslated = xTop + mTranslateXCurrent + mSavedTranslateXFactor;
		yTranslated = yTop + mTranslateYCurrent + mSavedTranslateYFactor;	
		// aggiorno le soglie della tile se richiesto
		if (updateboundings) {
			// Each case writes the shared boundary entries for the inner edges of this cell;
			// border edges of the board have no entry. Seventeen entries are used, 0 to 16: eight
			// between side-by-side cells and nine between stacked cells.
			switch (position) {
			case 0:
				// The side index is shifted back by one for each quarter turn: the index used at
				// rotation 0 becomes k - 1 at 90, k - 2 at 180 and k - 3 for any other value, all
				// mod 4. Here k is 1, so rotation 90 reads index 0 and 180 reads index 3. Index 1
				// is paired with a right-hand neighbour's index 3, and index 2 with a lower
				// neighbour's index 0.
				GameManager.boundaries[0].sideId1 = rotation == 0 ? getSideIds()[1] :
									(rotation == 90 ? getSideIds()[0] :
									(rotation == 180 ? getSideIds()[3] : 
									getSideIds()[2]));
				// Index 2 at rotation 0 is paired with the lower cell's index 0, so boundaries[1]
				// joins cell 0 to cell 3 below it.
				GameManager.boundaries[1].sideId1 = rotation == 0 ? getSideIds()[2] :
									(rotation == 90 ? getSideIds()[1] :
									(rotation == 180 ? getSideIds()[0] : 
									getSideIds()[3]));
				break;
			case 1:
				// Cells on the right or below write sideId2, while cells on the left or above
				// write sideId1, so the two tiles meeting at an edge never overwrite each other's
				// value. Here cell 1 gives its left side (index 3 at rotation 0) to boundaries[0].
				GameManager.boundaries[0].sideId2 = rotation == 0 ? getSideIds()[3] :
									(rotation == 90 ? getSideIds()[2] :
									(rotation == 180 ? getSideIds()[1] : 
									getSideIds()[0]));
				GameManager.boundaries[7].sideId1 = rotation == 0 ? getSideIds()[1] :
									(rotation == 90 ? getSideIds()[0] :
									(rotation == 180 ? getSideIds()[3] : 
									getSideIds()[2]));
				GameManager.boundaries[2].sideId1 = rotation == 0 ? getSideIds()[2] :
									(rotation == 90 ? getSideIds()[1] :
									(rotation == 180 ? getSideIds()[0] : 
									getSideIds()[3]));
				break;
			case 2:
				GameManager.boundaries[7].sideId2 = rotation == 0 ? getSideIds()[3] :
									(rotation == 90 ? getSideIds()[2] :
									(rotation == 180 ? getSideIds()[1] : 
									getSideIds()[0]));
				GameManager.boundaries[8].sideId1 = rotation == 0 ? getSideIds()[2] :
									(rotation == 90 ? getSideIds()[1] :
									(rotation == 180 ? getSideIds()[0] : 
									getSideIds()[3]));
				break;
			case 3:
				// Index 0 at rotation 0 is the side toward the cell above, so cell 3 fills the
				// lower half of boundaries[1], whose upper half cell 0 wrote.
				GameManager.boundaries[1].sideId2 = rotation == 0 ? getSideIds()[0] :
									(rotation == 90 ? getSideIds()[3] :
									(rotation == 180 ? getSideIds()[2] : 
									getSideIds()[1]));
				GameManager.boundaries[3].sideId1 = rotation == 0 ? getSideIds()[1] :
									(rotation == 90 ? getSideIds()[0] :
									(rotation == 180 ? getSideIds()[3] : 
									getSideIds()[2]));
				GameManager.boundaries[4].sideId1 = rotation == 0 ? getSideIds()[2] :
									(rotation == 90 ? getSideIds()[1] :
									(rotation == 180 ? getSideIds()[0] : 
									getSideIds()[3]));
				break;
			case 4:
				// An inner cell such as 4 touches four edges: 2 above, 9 to the right, 5 below and
				// 3 to the left.
				GameManager.boundaries[2].sideId2 = rotation == 0 ? getSideIds()[0] :
									(rotation == 90 ? getSideIds()[3] :
									(rotation == 180 ? getSideIds()[2] : 
									getSideIds()[1]));
				GameManager.boundaries[9].sideId1 = rotation == 0 ? getSideIds()[1] :
									(rotation == 90 ? getSideIds()[0] :
									(rotation == 180 ? getSideIds()[3] : 
									getSideIds()[2]));
				GameManager.boundaries[5].sideId1 = rotation == 0 ? getSideIds()[2] :
									(rotation == 90 ? getSideIds()[1] :
									(rotation == 180 ? getSideIds()[0] : 
									getSideIds()[3]));
				GameManager.boundaries[3].sideId2 = rotation == 0 ? getSideIds()[3] :
									(rotation == 90 ? getSideIds()[2] :
									(rotation == 180 ? getSideIds()[1] : 
									getSideIds()[0]));
				break;
			case 5:
				GameManager.boundaries[8].sideId2 = rotation == 0 ? getSideIds()[0] :
									(rotation == 90 ? getSideIds()[3] :
									(rotation == 180 ? getSideIds()[2] : 
									getSideIds()[1]));
				GameManager.boundaries[10].sideId1 = rotation == 0 ? getSideIds()[2] :
									(rotation == 90 ? getSideIds()[1] :
									(rotation == 180 ? getSideIds()[0] : 
									getSideIds()[3]));
				GameManager.boundaries[9].sideId2 = rotation == 0 ? getSideIds()[3] :
									(rotation == 90 ? getSideIds()[2] :
									(rotation == 180 ? getSideIds()[1] : 
									getSideIds()[0]));
				break;
			case 6:
				GameManager.boundaries[4].sideId2 = rotation == 0 ? getSideIds()[0] :
									(rotation == 90 ? getSideIds()[3] :
									(rotation == 180 ? getSideIds()[2] : 
									getSideIds()[1]));
				GameManager.boundaries[6].sideId1 = rotation == 0 ? getSideIds()[1] :
                    				(rotation == 90 ? getSideIds()[0] :
                    				(rotation == 180 ? getSideIds()[3] : 
									getSideIds()[2]));
				GameManager.boundaries[12].sideId1 = rotation == 0 ? getSideIds()[2] :
									(rotation == 90 ? getSideIds()[1] :
									(rotation == 180 ? getSideIds()[0] : 
									getSideIds()[3]));
				break;
			case 7:
                GameManager.boundaries[5].sideId2 = rotation == 0 ? getSideIds()[0] :
					                            (rotation == 90 ? getSideIds()[3] :
					                            (rotation == 180 ? getSideIds()[2] :
					                            getSideIds()[1]));
                GameManager.boundaries[11].sideId1 = rotation == 0 ? getSideIds()[1] :
                				                    (rotation == 90 ? getSideIds()[0] :
						                            (rotation == 180 ? getSideIds()[3] : 
										getSideIds()[2]));
                GameManager.boundaries[13].sideId1 = rotation == 0 ? getSideIds()[2] :
						                            (rotation == 90 ? getSideIds()[1] :
						                            (rotation == 180 ? getSideIds()[0] : 
										    getSideIds()[3]));
                GameManager.boundaries[6].sideId2 = rotation == 0 ? getSideIds()[3] :
						                            (rotation == 90 ? getSideIds()[2] :
						                            (rotation == 180 ? getSideIds()[1] : 
										getSideIds()[0]));
				break;
			case 8:
                GameManager.boundaries[10].sideId2 = rotation == 0 ? getSideIds()[0] :
						                            (rotation == 90 ? getSideIds()[3] :
						                            (rotation == 180 ? getSideIds()[2] : 
										    getSideIds()[1]));
                GameManager.boundaries[14].sideId1 =  rotation == 0 ? getSideIds()[2] :
                        			            (rotation == 90 ? getSideIds()[1] :
					                            (rotation == 180 ? getSideIds()[0] : 
								    	getSideIds()[3]));
                GameManager.boundaries[11].sideId2 = rotation == 0 ? getSideIds()[3] :
						                            (rotation == 90 ? getSideIds()[2] :
						                            (rotation == 180 ? getSideIds()[1] : 
									        getSideIds()[0]));
				break;
			case 9:
                GameManager.boundaries[12].sideId2 = rotation == 0 ? getSideIds()[0] :
						                            (rotation == 90 ? getSideIds()[3] :
						                            (rotation == 180 ? getSideIds()[2] : 
										    getSideIds()[1]));
                GameManager.boundaries[15].sideId1 = rotation == 0 ? getSideIds()[1] :
                				                    (rotation == 90 ? getSideIds()[0] :
					                            (rotation == 180 ? getSideIds()[3] : 
										getSideIds()[2]));
				break;
			case 10:
                GameManager.boundaries[13].sideId2 = rotation == 0 ? getSideIds()[0] :
				                            (rotation == 90 ? getSideIds()[3] :
						                    (rotation == 180 ? getSideIds()[2] : 
							                getSideIds()[1]));
                GameManager.boundaries[16].sideId1 = rotation == 0 ? getSideIds()[1] :
						                        (rotation == 90 ? getSideIds()[0] :
						                        (rotation == 180 ? getSideIds()[3] : 
										    getSideIds()[2]));
                GameManager.boundaries[15].sideId2 = rotation == 0 ? getSideIds()[3] :
						                            (rotation == 90 ? getSideIds()[2] :
						                            (rotation == 180 ? getSideIds()[1] : 
										getSideIds()[0]));
				break;
			case 11:
                GameManager.boundaries[14].sideId2 = rotation == 0 ? getSideIds()[0] :
						                            (rotation == 90 ? getSideIds()[3] :
						                            (rotation == 180 ? getSideIds()[2] : 
										getSideIds()[1]));
                // Cell 11 sits in the bottom-right corner, so only its top (boundaries[14]) and
                // left (boundaries[16]) edges are written.
                GameManager.boundaries[16].sideId2 = rotation == 0 ? getSideIds()[3] :
						                            (rotation == 90 ? getSideIds()[2] :
						                            (rotation == 180 ? getSideIds()[1] : 
										getSideIds()[0]));
				break;
			// A position outside 0 to 11 writes no boundary, though the help check and the flag
			// reset below still run.
			default:	
				break;
			}
			// Called after the boundaries are written, so the help check sees this tile's new
			// sides.
			checkActivateHelp_posizione();
			// Lowered so the boundary write happens once per snap rather than every frame, until
			// stopDragging() raises it again.
			updateboundings = false;
		}
	}

	/**
	 * Draws the position hint for one frame, fading alpha by ALPHAHELPDELTA each call, and chooses
	 * between a turned bitmap, a rotate bitmap and an ok bitmap from position, id and rotation.
	 */
	@Override
	public void drawhelp_posizione(Canvas c) {
		// Decremented before any test, so every call fades the hint one step whichever branch is
		// taken.
		alphahelpvalue = alphahelpvalue - Tile.ALPHAHELPDELTA;
		// Out-of-place branch: the hint keeps pulsing and is turned toward cell id.
		if ( position != id ) {
			// Wrapping back to 255 once alpha falls below ALPHAHELPFINAL makes this hint fade and
			// restart repeatedly rather than stay dim.
			if ( alphahelpvalue <Tile.ALPHAHELPFINAL ) {
				alphahelpvalue = 255;
			}
			paintalphahelp.setAlpha(alphahelpvalue);
		
			// The saved canvas state holds the rotation to this one bitmap; restore() below undoes
			// it before other tiles draw.
			c.save();
			// The angle comes from the current cell and the target id, in degrees, turning about
			// the help centre offset from the drawn corner; on Android's canvas positive values
			// turn clockwise on screen. 0 is used when the target is straight up the same column
			// (position 3, id 0), 90 when it is to the right in the same row, 180 when it is
			// straight down, and negative values when it lies to the left. Values in between cover
			// targets off those lines.
			switch ( position ) {
			case 0:
				// From the top-left cell every target is to the right, below or both, so all
				// angles here run from 90 (same row) to 180 (same column).
				switch (id) {
				case 1: case 2:
					c.rotate(90,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 3: case 6: case 9:
					c.rotate(180,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 4: case 8:
					c.rotate(135,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 5:
					c.rotate(113,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 7:
					c.rotate(157,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 11:
					c.rotate(146,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				default:
					// Default covers id 10, two rows lower than 3 and one column over, giving 168,
					// close to straight down.
					c.rotate(168,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				}
				break;
			case 1:
				switch (id) {
				case 0:
					c.rotate(-90,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 2:
					c.rotate(90,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 4: case 7: case 10:
					c.rotate(180,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 3: 
					c.rotate(-135,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 5:
					c.rotate(135,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 6:
					c.rotate(-157,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 8:
					c.rotate(157,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 9:
					c.rotate(-168,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				default:
					c.rotate(168,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				}
				break;
			case 2:
				switch (id) {
				case 0: case 1:
					c.rotate(-90,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 5: case 8: case 11: 
					c.rotate(180,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 4: case 6:
					c.rotate(-135,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 9:
					c.rotate(-146,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 3:
					c.rotate(-113,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 7:
					c.rotate(-157,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				default:
					c.rotate(-168,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				}
				break;
			case 3:
				switch (id) {
				// No rotate call: id 0 is directly above position 3, so the bitmap is drawn
				// unturned.
				case 0:
					break;
				case 1:
					c.rotate(45,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 2:
					c.rotate(67,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 6: case 9:
					c.rotate(180,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 4: case 5: 
					c.rotate(90,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 7: case 11:
					c.rotate(135,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 8:
					c.rotate(113,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				default:
					c.rotate(157,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				}
				break;
			case 4:
				switch (id) {
				case 1:
					break;
				case 0:
					c.rotate(-45,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 3:
					c.rotate(-90,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 2:
					c.rotate(45,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 5:
					c.rotate(90,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 7: case 10:
					c.rotate(180,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 6:
					c.rotate(-135,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 8:
					c.rotate(135,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 9:
					c.rotate(-157,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				default:
					c.rotate(157,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				}
				break;
			case 5:
				switch (id) {
				case 0:
					c.rotate(-67,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 1:
					c.rotate(-45,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 2:
					break;
				case 3: case 4:
					c.rotate(-90,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 6:
					c.rotate(-113,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 7: case 9:
					c.rotate(-135,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 8: case 11:
					c.rotate(-180,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				default:
					c.rotate(-157,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				}
				break;
			case 6:
				switch (id) {
				case 0: case 3:
					break;
				case 1:
					c.rotate(23,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 2: case 4:
					c.rotate(45,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 5:
					c.rotate(67,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 7: case 8:
					c.rotate(90,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 9:
					c.rotate(180,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 10:
					c.rotate(135,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				default:
					c.rotate(113,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				}
				break;
			case 7:
				switch (id) {
				case 1: case 4:
					break;
				case 0:
					c.rotate(-23,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 3:
					c.rotate(-45,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 2:
					c.rotate(23,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 5:
					c.rotate(45,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 8:
					c.rotate(90,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 6:
					c.rotate(-90,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 10:
					c.rotate(180,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 9:
					c.rotate(-135,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				default:
					c.rotate(135,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				}
				break;
			case 8:
				switch (id) {
				case 2: case 5:
					break;
				case 0: case 4:
					c.rotate(-45,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 1:
					c.rotate(-23,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 3:
					c.rotate(-67,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 7: case 6:
					c.rotate(-90,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 9:
					c.rotate(-113,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 10:
					c.rotate(-135,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				default:
					c.rotate(-180,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				}
				break;
			case 9:
				switch (id) {
				// From position 9 in the bottom-left cell, ids 0, 3 and 6 are straight up the same
				// column, so no rotation is applied.
				case 3: case 6: case 0:
					break;
				case 1:
					c.rotate(12,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 2:
					c.rotate(34,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 4:
					c.rotate(23,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 5: case 7:
					c.rotate(45,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 8:
					c.rotate(67,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;

				// Default here covers ids 10 and 11, both in the same bottom row to the right, so
				// 90.
				default:
					c.rotate(90,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				}
				break;
			case 10:
				switch (id) {
				case 1: case 4: case 7:
					break;
				case 0:
					c.rotate(-12,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 3:
					c.rotate(-23,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 5:
					c.rotate(23,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 6:
					c.rotate(-45,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 8:
					c.rotate(45,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 9:
					c.rotate(-90,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 11:
					c.rotate(90,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				default:
					// Default covers id 2, two rows up and one column right, giving 12, close to
					// straight up.
					c.rotate(12,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				}
				break;
			case 11:
				switch (id) {
				case 2: case 5: case 8:
					break;
				case 0:
					c.rotate(-34,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 3: case 7:
					c.rotate(-45,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 4:
					c.rotate(-23,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 6:
					c.rotate(-67,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				case 9: case 10:
					c.rotate(-90,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				default:
					c.rotate(-12,xTranslated + GameManager.centerxhelp,yTranslated + GameManager.centeryhelp);
					break;
				}
				break;
			}

			// Drawn at the drawn corner plus the help offset, so the hint moves with the tile
			// while it is dragged.
			c.drawBitmap(GameManager.bmphelpup, xTranslated + GameManager.xhelp, yTranslated + GameManager.yhelp, paintalphahelp);
			// Undoes the rotate; a position outside 0 to 11 skips every case and the bitmap is
			// drawn unturned.
			c.restore();
		}
		else {
			// sono arrivato a destinazione
			if ( rotation != 0 ) {
				// At home but not yet upright: the rotate bitmap pulses the same way as the
				// out-of-place hint and is drawn without any canvas rotation.
				if ( alphahelpvalue < Tile.ALPHAHELPFINAL ) {	
					alphahelpvalue = 255;
				}
				paintalphahelp.setAlpha(alphahelpvalue);
				c.drawBitmap(GameManager.bmphelprotate, xTranslated + GameManager.xhelp, yTranslated + GameManager.yhelp, paintalphahelp);
			}
			else {
				// At home and upright: alpha is clamped at ALPHAHELPFINAL instead of wrapping, so
				// the ok bitmap fades once and then stays at that level.
				if ( alphahelpvalue < Tile.ALPHAHELPFINAL ) {
					alphahelpvalue = Tile.ALPHAHELPFINAL;
				}
				paintalphahelp.setAlpha(alphahelpvalue);
				c.drawBitmap(GameManager.bmphelpok, xTranslated + GameManager.xhelp, yTranslated + GameManager.yhelp, paintalphahelp);
			}
		}
	}

}
