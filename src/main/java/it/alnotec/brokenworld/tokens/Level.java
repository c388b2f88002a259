package it.alnotec.brokenworld.tokens;

import java.util.ArrayList;

/**
 * One level read from res/raw/levels by GameManager.init: its board (GameManager.BOARD*), its
 * picture set, the blocks and the start layout, one POSITION and one ROTATION value per tile.
 * Nothing is blocked by default.
 */
public class Level
{
	public int id;
	public int board;
	public int set;
	public boolean blockmovement = false;
	public boolean blockrotation = false;
	public int showdistance = 0;
	public ArrayList<Integer> positions = new ArrayList<Integer>();
	public ArrayList<Integer> rotations = new ArrayList<Integer>();
}
