/*
 * Places a tile in a two-column grid of slots (slots 0-1 in the first row, 2-3 in the second,
 * higher ones in a third), snaps it to the nearest slot when a drag ends, and each frame rebuilds
 * its drawn position from slot plus drag offsets. After any settle it writes its angle-adjusted
 * side ids into the shared GameManager.boundaries entries that touch its slot, then restarts the
 * help pulse. Its help overlay points an arrow toward the tile's own slot, shows a turn icon when
 * only the angle is wrong, or shows the ok icon.
 */
package it.alnotec.brokenworld.tokens;

import android.graphics.Canvas;

import it.alnotec.brokenworld.GameManager;

public class Tile2x2 extends Tile
{
 
	
	@Override
	public void stopDragging() {
		if (dragging){
			// If the nearest slot is the start slot, position stays the same.
			int nearposition=calcNearPosition();
			if (positionstartdragging!=nearposition) position=nearposition;
			 // Snaps to the slot's top-left corner and zeroes every offset so the next update does
			 // not add them again.
			 xTop = GameManager.TOPX + (position%2==0?0:GameManager.WIDTHTILE); 
			 yTop = GameManager.TOPY+ (position<2?0:
				 (position<4?GameManager.HEIGHTTILE:GameManager.HEIGHTTILE*2));
			xTranslated = xTop;
			yTranslated = yTop;
			mSavedTranslateYFactor =0.0f;
			mSavedTranslateXFactor =0.0f;
			mTranslateYCurrent=0.0f;
			mTranslateXCurrent=0.0f;
			mTranslateYStart = 0.0f;
			mTranslateXStart = 0.0f;
			dragging=false;
			updateboundings=true; 
		}
		
	}

	@Override
	public int calcNearPosition()
	{
		int i;
		float x,y;
		float currdistance;
		// Compares the tile's top-left corner with each slot's corner; strict < keeps the lowest
		// index on ties.
		int nearposition = positionstartdragging;
		float distance=Float.MAX_VALUE;
		for (i=0; i< GameManager.NUMTILES; i++) 
		{
			x = GameManager.TOPX + (i%2==0?0:GameManager.WIDTHTILE); 
			y = GameManager.TOPY+ (i<2?0:
				(i<4?GameManager.HEIGHTTILE:GameManager.HEIGHTTILE*2));
			currdistance =  distSquared(xTranslated, yTranslated,x,y);
			if (currdistance < distance)
			{
				distance = currdistance;
				nearposition = i;
			}
		}  
		return nearposition;
	}
	
	@Override
	public void update(int winningroutine) 
	{
		// During the winning routine only the fall animation runs.
		if (!handlewinningroutine(winningroutine))
		{
			handleSingleTapEndRotation();
		     
			xTop = GameManager.TOPX + (position%2==0?0:GameManager.WIDTHTILE); 
			yTop = GameManager.TOPY+ (position<2?0:
				(position<4?GameManager.HEIGHTTILE:GameManager.HEIGHTTILE*2));
			// Drawn corner is the slot corner plus Current and Saved drag offsets.
			xTranslated = xTop + mTranslateXCurrent + mSavedTranslateXFactor;
			yTranslated = yTop + mTranslateYCurrent + mSavedTranslateYFactor;
			if (updateboundings==true)
			{
				 // Boundary 0 joins slots 0 and 1, 1 joins 0 and 2, 2 joins 1 and 3, 3 joins 2 and
				 // 3; slots from 4 up write nothing. Each clockwise 90 degrees lowers the side
				 // index by one mod 4: slot 0 at 0 writes side 1, at 90 side 0, at 180 side 3; any
				 // other angle takes the last branch.
				 switch (position)
			        {
			        	case 0: GameManager.boundaries[0].sideId1=
			        						(rotation==0?getSideIds()[1]:
			        							(rotation==90?getSideIds()[0]:
			        								(rotation==180?getSideIds()[3]:getSideIds()[2])));
			        			GameManager.boundaries[1].sideId1=
			        	        				(rotation==0?getSideIds()[2]:
			        								(rotation==90?getSideIds()[1]:
			        									(rotation==180?getSideIds()[0]:getSideIds()[3])));
			        			break;
			        	case 1: GameManager.boundaries[0].sideId2=
			        						(rotation==0?getSideIds()[3]:
			        							(rotation==90?getSideIds()[2]:
			        								(rotation==180?getSideIds()[1]:getSideIds()[0])));
			        			GameManager.boundaries[2].sideId1=
			        						(rotation==0?getSideIds()[2]:
			        							(rotation==90?getSideIds()[1]:
			        									(rotation==180?getSideIds()[0]:getSideIds()[3])));
			        			break;
			        	case 2: GameManager.boundaries[1].sideId2=
			        						(rotation==0?getSideIds()[0]:
			        							(rotation==90?getSideIds()[3]:
			        								(rotation==180?getSideIds()[2]:getSideIds()[1])));
			        			GameManager.boundaries[3].sideId1=
			        						(rotation==0?getSideIds()[1]:
			        							(rotation==90?getSideIds()[0]:
			        									(rotation==180?getSideIds()[3]:getSideIds()[2])));
			        			break;
			        	case 3: GameManager.boundaries[2].sideId2=
			        						(rotation==0?getSideIds()[0]:
			        							(rotation==90?getSideIds()[3]:
			        								(rotation==180?getSideIds()[2]:getSideIds()[1])));
			        			GameManager.boundaries[3].sideId2=
			        			  			(rotation==0?getSideIds()[3]:
			        							(rotation==90?getSideIds()[2]:
			        									(rotation==180?getSideIds()[1]:getSideIds()[0])));
			        			break;
			        }
			    // Restarts the help pulse once the new state is published.
			    checkActivateHelp_posizione();
				updateboundings=false;
			}
		}
	}
	
	@Override
	public void drawhelp_posizione(Canvas canvas) 
	{
		 //viene chiamata ad ogni redraw!!!!!!!!!!!! 
		alphahelpvalue=alphahelpvalue-Tile.ALPHAHELPDELTA;
		if (position!=id)
		{
			// Arrow direction comes from this slot and the tile's own slot: in slot 0 with id 1 it
			// turns 90 degrees, with id 2 by 180, with any other id by 135; in slot 2 with id 0,
			// or in slots from 4 up, it stays unturned.
			int superimposedtile=id;
			
			if (alphahelpvalue<Tile.ALPHAHELPFINAL) alphahelpvalue=0xff;
			paintalphahelp.setAlpha(alphahelpvalue);       
			
			canvas.save();
			switch (position)
	        {
	        	case 0: if (superimposedtile==1) canvas.rotate(90, xTranslated + GameManager.centerxhelp, yTranslated+ GameManager.centeryhelp);
	        			else if (superimposedtile==2) canvas.rotate(180, xTranslated + GameManager.centerxhelp, yTranslated+ GameManager.centeryhelp);
	        			else canvas.rotate(90+45, xTranslated + GameManager.centerxhelp, yTranslated+ GameManager.centeryhelp);
	        			break;
	        	case 1: if (superimposedtile==0) canvas.rotate(-90, xTranslated + GameManager.centerxhelp, yTranslated+ GameManager.centeryhelp);
	        			else if (superimposedtile==3) canvas.rotate(180, xTranslated + GameManager.centerxhelp, yTranslated+ GameManager.centeryhelp);
	        			else canvas.rotate(-(90+45), xTranslated + GameManager.centerxhelp, yTranslated+ GameManager.centeryhelp);
	        			break;
	        	case 2: if (superimposedtile==3) canvas.rotate(90, xTranslated + GameManager.centerxhelp, yTranslated+ GameManager.centeryhelp); 
	        			else if (superimposedtile==1) canvas.rotate(45, xTranslated + GameManager.centerxhelp, yTranslated+ GameManager.centeryhelp);
	        			break;
	        	case 3: if (superimposedtile==2) canvas.rotate(-90, xTranslated + GameManager.centerxhelp, yTranslated+ GameManager.centeryhelp);
	        			else if (superimposedtile==0) canvas.rotate(-45, xTranslated + GameManager.centerxhelp, yTranslated+ GameManager.centeryhelp);
	        			break;
	        }
		  	   
			canvas.drawBitmap(GameManager.bmphelpup, xTranslated+GameManager.xhelp, yTranslated+GameManager.yhelp,  paintalphahelp);
			
			
			canvas.restore();
		}
		else if (rotation!=0)
		{
		 
			// Right slot but wrong angle: turn icon pulses, wrapping back to opaque below 80.
			if (alphahelpvalue<Tile.ALPHAHELPFINAL) alphahelpvalue=0xff;
			paintalphahelp.setAlpha(alphahelpvalue);       
			canvas.drawBitmap(GameManager.bmphelprotate, xTranslated+GameManager.xhelp, yTranslated+GameManager.yhelp,  paintalphahelp);
		} else
		{
			 
			// Correctly placed: alpha stops at ALPHAHELPFINAL instead of wrapping, so the ok icon
			// fades once and stays.
			if (alphahelpvalue<Tile.ALPHAHELPFINAL) alphahelpvalue=Tile.ALPHAHELPFINAL;
			paintalphahelp.setAlpha(alphahelpvalue);       
			canvas.drawBitmap(GameManager.bmphelpok, xTranslated+GameManager.xhelp, yTranslated+GameManager.yhelp,  paintalphahelp);
		}
	}


}
