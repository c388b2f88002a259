package it.alnotec.brokenworld.tokens;

/**
 * One trophy: its image, title and description resources and how far it is, in percent (won at
 * 100).
 */
public class Badge
{
	private int resid;
	private int titleresid;
	private int descresid;
	private float percent;

	public Badge(int resid, int titleresid, int descresid)
	{
		this.resid = resid;
		this.titleresid = titleresid;
		this.descresid = descresid;
		percent = 0;
	}

	public int getResid() {
		return resid;
	}

	public int getTitleresid() {
		return titleresid;
	}

	public int getDescresid() {
		return descresid;
	}

	public float getPercent() {
		return percent;
	}

	public void setPercent(float percent) {
		this.percent = percent;
	}
}
