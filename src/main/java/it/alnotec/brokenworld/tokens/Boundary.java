package it.alnotec.brokenworld.tokens;

/**
 * One shared edge of the grid: the side ids that the two neighbouring tiles show there, sideId1
 * from the upper or left slot and sideId2 from the lower or right one, as the Tile classes write
 * them.
 */
public class Boundary
{
	public int sideId1;
	public int sideId2;
}
