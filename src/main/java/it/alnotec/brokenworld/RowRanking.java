/*
 * Data holder for one row of the ranking list: a nick and four medal counts, which
 * RowRankingAdapter reads to fill each row's text views.
 */
package it.alnotec.brokenworld;

public class RowRanking {
	
	private String nick;
	/**
	 * The counts are long and stay 0 until they are set.
	 */
	private long smeraldo4medals,rubino3medals,zaffiro2medals,topazio1medals;
	
	public String getNick() {
		return nick;
	}
	public void setNick(String nick) {
		this.nick = nick;
	}
	public long getSmeraldo4medals() {
		return smeraldo4medals;
	}
	public void setSmeraldo4medals(long smeraldo4medals) {
		this.smeraldo4medals = smeraldo4medals;
	}
	public long getRubino3medals() {
		return rubino3medals;
	}
	public void setRubino3medals(long rubino3medals) {
		this.rubino3medals = rubino3medals;
	}
	public long getZaffiro2medals() {
		return zaffiro2medals;
	}
	public void setZaffiro2medals(long zaffiro2medals) {
		this.zaffiro2medals = zaffiro2medals;
	}
	public long getTopazio1medals() {
		return topazio1medals;
	}
	public void setTopazio1medals(long topazio1medals) {
		this.topazio1medals = topazio1medals;
	}
}
