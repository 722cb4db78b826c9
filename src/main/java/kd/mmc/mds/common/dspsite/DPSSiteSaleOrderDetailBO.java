/*
 * Holds one match of an order line: the supply type, the supply bill and its entry, the supply
 * time and the quantity matched. The result handler saves each one as a detail row, numbered by
 * its position in the list.
 */
package kd.mmc.mds.common.dspsite;

import java.math.BigDecimal;

/**
 * 销售订单的匹配明细：一条供应（或配额、缺配额组织）满足的数量。
 */
public class DPSSiteSaleOrderDetailBO {

	/**
	 * Saved as its code string, or null when not set.
	 */
	private DPSSiteSupplyTypeEnum supplytype;
	/** 供应单据编号 */
	private String billflag;
	/** 供应单据分录序号 */
	private Integer matchreq;
	/**
	 * Epoch milliseconds; the result handler turns this into a Timestamp, and null stays null.
	 */
	private Long supplytime;
	/**
	 * Must not be null, because the result handler adds it to a running total.
	 */
	private BigDecimal matchqty;

	public DPSSiteSupplyTypeEnum getSupplytype() {
		return supplytype;
	}

	public void setSupplytype(DPSSiteSupplyTypeEnum supplytype) {
		this.supplytype = supplytype;
	}

	public String getBillflag() {
		return billflag;
	}

	public void setBillflag(String billflag) {
		this.billflag = billflag;
	}

	public Integer getMatchreq() {
		return matchreq;
	}

	public void setMatchreq(Integer matchreq) {
		this.matchreq = matchreq;
	}

	public Long getSupplytime() {
		return supplytime;
	}

	public void setSupplytime(Long supplytime) {
		this.supplytime = supplytime;
	}

	public BigDecimal getMatchqty() {
		return matchqty;
	}

	public void setMatchqty(BigDecimal matchqty) {
		this.matchqty = matchqty;
	}
}
