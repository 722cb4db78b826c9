/*
 * Holds one sales-order entry as read by DPSSiteHandlerTask.loadSaleOrders and turns it into the
 * mutable DPSSiteSaleOrderBO that the handler chain works on. The fields are final, so each item
 * converts to a fresh BO with the same values.
 */
package kd.mmc.mds.common.dspsite;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 一条销售订单分录（sm_salorder.billentry），数量都按基本单位。
 */
public class DPSSiteCalcTaskSaleOrderItemV2 {

	private final Long saleorderid;
	private final String billno;
	private final Long billtype;
	private final Long saleorg;
	private final Integer seq;
	private final Long materialid;
	private final Long baseunitid;
	private final BigDecimal baseqty;
	private final BigDecimal outbaseqty;
	private final Date ordertime;

	public DPSSiteCalcTaskSaleOrderItemV2(Long saleorderid, String billno, Long billtype, Long saleorg, Integer seq,
			Long materialid, Long baseunitid, BigDecimal baseqty, BigDecimal outbaseqty, Date ordertime) {
		this.saleorderid = saleorderid;
		this.billno = billno;
		this.billtype = billtype;
		this.saleorg = saleorg;
		this.seq = seq;
		this.materialid = materialid;
		this.baseunitid = baseunitid;
		// A null base or out quantity becomes zero, so the subtraction in mapperToSaleOrderBO
		// never meets null.
		this.baseqty = baseqty == null ? BigDecimal.ZERO : baseqty;
		this.outbaseqty = outbaseqty == null ? BigDecimal.ZERO : outbaseqty;
		this.ordertime = ordertime;
	}

	/**
	 * The outstanding quantity is the ordered base quantity less what has gone out already. An order
	 * without a date sorts first (time 0).
	 */
	public DPSSiteSaleOrderBO mapperToSaleOrderBO() {
		DPSSiteSaleOrderBO bo = new DPSSiteSaleOrderBO();
		// For example, baseqty 10 and outbaseqty 4 give 6; rows with nothing left are already
		// dropped by loadSaleOrders, but this class does not check the sign itself.
		BigDecimal unyetqty = baseqty.subtract(outbaseqty);
		bo.setSaleorderid(saleorderid);
		bo.setSaleordernumber(billno);
		bo.setBilltype(billtype);
		bo.setSaleorg(saleorg);
		bo.setSeq(seq);
		bo.setMaterialid(materialid);
		bo.setBaseunitid(baseunitid);
		bo.setQty(baseqty);
		bo.setAccoutstockqty(outbaseqty);
		bo.setUnyetqty(unyetqty);
		// The copy keeps the starting outstanding quantity, because the quota handler later lowers
		// unyetqty, and the result table stores this original value.
		bo.setUnyetqtyBak(unyetqty);
		bo.setOrdertime(ordertime == null ? 0L : ordertime.getTime());
		return bo;
	}
}
