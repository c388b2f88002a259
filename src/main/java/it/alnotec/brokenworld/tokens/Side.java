package it.alnotec.brokenworld.tokens;

/**
 * One half picture on a tile edge: section 0 shows the upper half of image imageId, section 1
 * its lower half (see GameManager.buildSide).
 */
public class Side
{
	public int id;
	public int section;
	public int imageId;
}
