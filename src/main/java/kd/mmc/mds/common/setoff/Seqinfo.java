package kd.mmc.mds.common.setoff;

/**
 * 冲减顺序
 *
 * The mds_setofforder a setting matches by.
 */
public class Seqinfo {

	// "A" by week, otherwise by day
	private String qtype;
	// 向前的天数（周数）
	private long aheads;
	// 向后的天数（周数）
	private long tails;
	// "A" same period, forward, backward; "B" same period, backward, forward; "C" backward only; other forward only
	private String ordertype;

	public String getQtype() {
		return qtype;
	}

	public void setQtype(String qtype) {
		this.qtype = qtype;
	}

	public long getAheads() {
		return aheads;
	}

	public void setAheads(long aheads) {
		this.aheads = aheads;
	}

	public long getTails() {
		return tails;
	}

	public void setTails(long tails) {
		this.tails = tails;
	}

	public String getOrdertype() {
		return ordertype;
	}

	public void setOrdertype(String ordertype) {
		this.ordertype = ordertype;
	}
}
