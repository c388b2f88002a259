package it.alnotec.brokenworld.tokens;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import it.alnotec.brokenworld.GameManager;
import it.alnotec.brokenworld.MainGameView;

/**
 * The bee of one boundary. entra() makes it fly down from above the screen and settle on the
 * middle of the boundary's shared edge; esci() sends it back up and off the screen. On a win
 * every bee flies away, as the tiles fall. It flaps through the GameManager.bmpdrawable_ape frames
 * while it is on screen. Build it after GameManager.buildtiles, which sets the grid geometry.
 */
public class Ape
{
	/**
	 * The two grid slots each boundary joins, as the Tile classes number them: slots run row by
	 * row, and a pair one apart sits side by side (the edge between them is vertical), else one
	 * above the other. 2x2 uses the first four pairs of the 2-column list, 3x3 the first twelve of
	 * the 3-column list.
	 */
	private static final int[][] SLOTS2COLS = { {0, 1}, {0, 2}, {1, 3}, {2, 3}, {2, 4}, {3, 5}, {4, 5} };
	private static final int[][] SLOTS3COLS = { {0, 1}, {0, 3}, {1, 4}, {3, 4}, {3, 6}, {4, 7}, {6, 7},
		{1, 2}, {2, 5}, {4, 5}, {5, 8}, {7, 8}, {6, 9}, {7, 10}, {8, 11}, {9, 10}, {10, 11} };

	private static final int FUORI = 0;
	private static final int ENTRA = 1;
	private static final int DENTRO = 2;
	private static final int ESCE = 3;

	private int stato;
	private int frame;
	/** Centre of the bee now, on the edge and off the screen. */
	private float x, y;
	private float xedge, yedge;
	private float yfuori;
	private float speed;

	public Ape(int board, int boundary)
	{
		int numcols = (board == GameManager.BOARD2X2 || board == GameManager.BOARD3X2) ? 2 : 3;
		int[] slots = (numcols == 2 ? SLOTS2COLS : SLOTS3COLS)[boundary];
		int col = slots[0] % numcols;
		int row = slots[0] / numcols;
		if (slots[1] == slots[0] + 1) {
			xedge = GameManager.TOPX + (col + 1) * GameManager.WIDTHTILE;
			yedge = GameManager.TOPY + row * GameManager.HEIGHTTILE + GameManager.HEIGHTTILE / 2;
		} else {
			xedge = GameManager.TOPX + col * GameManager.WIDTHTILE + GameManager.WIDTHTILE / 2;
			yedge = GameManager.TOPY + (row + 1) * GameManager.HEIGHTTILE;
		}
		yfuori = -GameManager.height_ape;
		speed = Math.max(GameManager.HEIGHTTILE / 8, 1);
		x = xedge;
		y = yfuori;
		stato = FUORI;
		frame = boundary % GameManager.BMP_COLUMNS_APE;
	}

	public void entra()
	{
		if (stato == FUORI || stato == ESCE)
			stato = ENTRA;
	}

	public void esci()
	{
		if (stato == DENTRO || stato == ENTRA)
			stato = ESCE;
	}

	/**
	 * Any winningroutine other than MainGameView.WR_NO sends the bee away.
	 */
	public void draw(Canvas canvas, int winningroutine)
	{
		if (winningroutine != MainGameView.WR_NO)
			esci();
		if (stato == ENTRA && flyto(xedge, yedge))
			stato = DENTRO;
		else if (stato == ESCE && flyto(x, yfuori))
			stato = FUORI;
		if (stato == FUORI)
			return;
		frame = (frame + 1) % GameManager.BMP_COLUMNS_APE;
		BitmapDrawable d = GameManager.bmpdrawable_ape[frame];
		d.setBounds((int) x - GameManager.width_ape / 2, (int) y - GameManager.height_ape / 2,
				(int) x + GameManager.width_ape / 2, (int) y + GameManager.height_ape / 2);
		d.draw(canvas);
	}

	/**
	 * Moves the bee one step of speed toward (tx, ty) and returns true once it is there.
	 */
	private boolean flyto(float tx, float ty)
	{
		float dx = tx - x;
		float dy = ty - y;
		float dist = (float) Math.sqrt(dx * dx + dy * dy);
		if (dist <= speed) {
			x = tx;
			y = ty;
			return true;
		}
		x += dx * speed / dist;
		y += dy * speed / dist;
		return false;
	}
}
