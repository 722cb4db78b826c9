/*
 * Holds one sales-order line during allocation, along with its outstanding quantity, its assigned
 * site and its match details. The quota handler lowers unyetqty, sets dpssiteid, adds details and
 * may split shares off into child orders in cargoList. The result handler writes one row for the
 * line and one row for each child. The getters for the two lists return the live lists, so callers
 * add to them directly.
 */
package kd.mmc.mds.common.dspsite;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 一条销售订单分录的分配对象。isCargo 标记排序后的最后一单；getCargo() 是拆出的子订单（货源拆分），两者互不相关。
 */
public class DPSSiteSaleOrderBO {

	private Long saleorderid;
	private String saleordernumber;
	private Long billtype;
	private Long saleorg;
	private Integer seq;
	private Long materialid;
	private Long baseunitid;
	/** 订单数量（基本单位） */
	private BigDecimal qty;
	/** 已出库数量（基本单位） */
	private BigDecimal accoutstockqty;
	/** 未匹配数量 */
	private BigDecimal unyetqty;
	/**
	 * The outstanding quantity as first computed; it is never lowered, and it is what the result
	 * row stores as funyetqty.
	 */
	private BigDecimal unyetqtyBak;
	/** 下单时间，毫秒 */
	private Long ordertime;
	/**
	 * A plain flag with its own accessors; it is not tied to cargoList.
	 */
	private boolean cargo;
	/**
	 * The org this line or child is allocated to, and it is written to fdpssiteid.
	 */
	private Long dpssiteid;
	/**
	 * Child orders split off from this line. Each child holds only a site and details, and the
	 * result handler takes every other field from the parent line.
	 */
	private final List<DPSSiteSaleOrderBO> cargoList = new ArrayList<>();
	/**
	 * The sum of these match quantities becomes the result row's fmatchqty.
	 */
	private final List<DPSSiteSaleOrderDetailBO> detials = new ArrayList<>();

	public Long getSaleorderid() {
		return saleorderid;
	}

	public void setSaleorderid(Long saleorderid) {
		this.saleorderid = saleorderid;
	}

	public String getSaleordernumber() {
		return saleordernumber;
	}

	public void setSaleordernumber(String saleordernumber) {
		this.saleordernumber = saleordernumber;
	}

	public Long getBilltype() {
		return billtype;
	}

	public void setBilltype(Long billtype) {
		this.billtype = billtype;
	}

	public Long getSaleorg() {
		return saleorg;
	}

	public void setSaleorg(Long saleorg) {
		this.saleorg = saleorg;
	}

	public Integer getSeq() {
		return seq;
	}

	public void setSeq(Integer seq) {
		this.seq = seq;
	}

	public Long getMaterialid() {
		return materialid;
	}

	public void setMaterialid(Long materialid) {
		this.materialid = materialid;
	}

	public Long getBaseunitid() {
		return baseunitid;
	}

	public void setBaseunitid(Long baseunitid) {
		this.baseunitid = baseunitid;
	}

	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

	public BigDecimal getAccoutstockqty() {
		return accoutstockqty;
	}

	public void setAccoutstockqty(BigDecimal accoutstockqty) {
		this.accoutstockqty = accoutstockqty;
	}

	public BigDecimal getUnyetqty() {
		return unyetqty;
	}

	public void setUnyetqty(BigDecimal unyetqty) {
		this.unyetqty = unyetqty;
	}

	public BigDecimal getUnyetqtyBak() {
		return unyetqtyBak;
	}

	public void setUnyetqtyBak(BigDecimal unyetqtyBak) {
		this.unyetqtyBak = unyetqtyBak;
	}

	public Long getOrdertime() {
		return ordertime;
	}

	public void setOrdertime(Long ordertime) {
		this.ordertime = ordertime;
	}

	public boolean isCargo() {
		return cargo;
	}

	public void setCargo(boolean cargo) {
		this.cargo = cargo;
	}

	/**
	 * Returns the live list, not a copy, so the quota handler appends children through it.
	 */
	public List<DPSSiteSaleOrderBO> getCargo() {
		return cargoList;
	}

	public Long getDpssiteid() {
		return dpssiteid;
	}

	public void setDpssiteid(Long dpssiteid) {
		this.dpssiteid = dpssiteid;
	}

	/**
	 * Returns the live list; handlers add details through it.
	 */
	public List<DPSSiteSaleOrderDetailBO> getDetials() {
		return detials;
	}
}
