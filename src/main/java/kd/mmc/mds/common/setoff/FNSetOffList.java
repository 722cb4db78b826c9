/*
 * Mutable bean for one forecast set-off result row. The id fields start at 0L and the quantity
 * fields at BigDecimal.ZERO, so ids and quantities that are never set read as zero rather than
 * null; the strings and most dates start null. fcreatetime takes the time the object is built. It
 * has a getter but no setter, as do fokdate, ffinishdate and fsetoffdate, so nothing in this class
 * changes them after construction.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 预测冲减结果行
 *
 * One row of t_mds_fnreport, written by SetOffCommonUtil.SaveFNREPORT.
 */
public class FNSetOffList {

	// 需方单据编号
	// Written to fbillno and fsno.
	private String forderno;
	// 需方单据ID
	private Long forderid = 0L;
	// 需方单据分录ID
	private Long forderentryid = 0L;
	// 冲减物料
	// The supply material once matched.
	private Long fmaterialid = 0L;
	// 需方物料
	// 0 until set.
	private Long fsrcmaterialid = 0L;
	// 冲减设置ID
	private Long fsetid = 0L;
	// 冲减器ID
	private Long ftoolid = 0L;
	// 行号
	private String frowno;
	// 基本单位
	private Long funitid = 0L;
	// RPD
	private Date frpddate;
	// EPD
	private Date fepddate;
	// 出库数量
	private BigDecimal foutstockqty = BigDecimal.ZERO;
	// 发货日期
	private Date fsendgoodsdate;
	// 订单状态
	private String forderstatus;
	// 单据类型
	private Long fbilltype = 0L;
	// 销售组织
	private Long fsaleorg = 0L;
	// 预测日期
	private Date ffordate;
	/**
	 * No default; null until setFkqdate is called.
	 */
	private Date fkqdate;
	// 配置ID
	private Long fconfigid = 0L;
	// 跟踪号
	private Long ftrackid = 0L;
	// 计划（预测）单据ID
	private Long fplanid = 0L;
	// 预测版本
	private Long fsetoffverid = 0L;
	// 计划（预测）分录ID
	private Long fplanentryid = 0L;
	// 制造策略
	private Long fmanufactureid = 0L;
	// 是否进行了冲减
	// "1" or "0".
	private String fisqtysetoff;
	// 本次冲减数量
	private BigDecimal fsetoffqty = BigDecimal.ZERO;
	// 数量
	private BigDecimal fqty = BigDecimal.ZERO;
	// 预测数量
	private BigDecimal fforecastqty = BigDecimal.ZERO;
	// 剩余数量
	private BigDecimal fremainqty = BigDecimal.ZERO;
	// 订单剩余数量
	private BigDecimal fsalremainqty = BigDecimal.ZERO;
	// 可执行数量
	private BigDecimal fexecqty = BigDecimal.ZERO;
	// 物料日期剩余数量
	private BigDecimal fhwremainqty = BigDecimal.ZERO;
	// 创建时间
	private Date fcreatetime = new Date();
	/**
	 * Never assigned in this class, so getFokdate, getFfinishdate and getFsetoffdate always return
	 * null.
	 */
	private Date fokdate;
	private Date ffinishdate;
	private Date fsetoffdate;

	/**
	 * May return null, since forderno has no default, unlike the numeric ids.
	 */
	public String getForderno() {
		return forderno;
	}

	public void setForderno(String forderno) {
		this.forderno = forderno;
	}

	public Long getForderid() {
		return forderid;
	}

	/**
	 * Like every setter for a 0L id field, this accepts null and replaces the default, so the
	 * getter may then return null.
	 */
	public void setForderid(Long forderid) {
		this.forderid = forderid;
	}

	public Long getForderentryid() {
		return forderentryid;
	}

	public void setForderentryid(Long forderentryid) {
		this.forderentryid = forderentryid;
	}

	public Long getFmaterialid() {
		return fmaterialid;
	}

	public void setFmaterialid(Long fmaterialid) {
		this.fmaterialid = fmaterialid;
	}

	public Long getFsrcmaterialid() {
		return fsrcmaterialid;
	}

	public void setFsrcmaterialid(Long fsrcmaterialid) {
		this.fsrcmaterialid = fsrcmaterialid;
	}

	public Long getFsetid() {
		return fsetid;
	}

	public void setFsetid(Long fsetid) {
		this.fsetid = fsetid;
	}

	public Long getFtoolid() {
		return ftoolid;
	}

	public void setFtoolid(Long ftoolid) {
		this.ftoolid = ftoolid;
	}

	public String getFrowno() {
		return frowno;
	}

	public void setFrowno(String frowno) {
		this.frowno = frowno;
	}

	public Long getFunitid() {
		return funitid;
	}

	public void setFunitid(Long funitid) {
		this.funitid = funitid;
	}

	public Date getFrpddate() {
		return frpddate;
	}

	/**
	 * Keeps the given Date reference without copying it, so later changes to that Date object show
	 * in this row.
	 */
	public void setFrpddate(Date frpddate) {
		this.frpddate = frpddate;
	}

	public Date getFepddate() {
		return fepddate;
	}

	public void setFepddate(Date fepddate) {
		this.fepddate = fepddate;
	}

	public BigDecimal getFoutstockqty() {
		return foutstockqty;
	}

	/**
	 * As with the other quantity setters, null replaces the BigDecimal.ZERO default, and calling
	 * add on the getter's result would then throw a NullPointerException.
	 */
	public void setFoutstockqty(BigDecimal foutstockqty) {
		this.foutstockqty = foutstockqty;
	}

	public Date getFsendgoodsdate() {
		return fsendgoodsdate;
	}

	public void setFsendgoodsdate(Date fsendgoodsdate) {
		this.fsendgoodsdate = fsendgoodsdate;
	}

	public String getForderstatus() {
		return forderstatus;
	}

	public void setForderstatus(String forderstatus) {
		this.forderstatus = forderstatus;
	}

	public Long getFbilltype() {
		return fbilltype;
	}

	public void setFbilltype(Long fbilltype) {
		this.fbilltype = fbilltype;
	}

	public Long getFsaleorg() {
		return fsaleorg;
	}

	public void setFsaleorg(Long fsaleorg) {
		this.fsaleorg = fsaleorg;
	}

	public Date getFfordate() {
		return ffordate;
	}

	public void setFfordate(Date ffordate) {
		this.ffordate = ffordate;
	}

	public Date getFkqdate() {
		return fkqdate;
	}

	public void setFkqdate(Date fkqdate) {
		this.fkqdate = fkqdate;
	}

	public Long getFconfigid() {
		return fconfigid;
	}

	public void setFconfigid(Long fconfigid) {
		this.fconfigid = fconfigid;
	}

	public Long getFtrackid() {
		return ftrackid;
	}

	public void setFtrackid(Long ftrackid) {
		this.ftrackid = ftrackid;
	}

	public Long getFplanid() {
		return fplanid;
	}

	public void setFplanid(Long fplanid) {
		this.fplanid = fplanid;
	}

	public Long getFsetoffverid() {
		return fsetoffverid;
	}

	/**
	 * Set independently of fplanid and fplanentryid; the bean does not check that they belong
	 * together.
	 */
	public void setFsetoffverid(Long fsetoffverid) {
		this.fsetoffverid = fsetoffverid;
	}

	public Long getFplanentryid() {
		return fplanentryid;
	}

	public void setFplanentryid(Long fplanentryid) {
		this.fplanentryid = fplanentryid;
	}

	public Long getFmanufactureid() {
		return fmanufactureid;
	}

	public void setFmanufactureid(Long fmanufactureid) {
		this.fmanufactureid = fmanufactureid;
	}

	public String getFisqtysetoff() {
		return fisqtysetoff;
	}

	/**
	 * Takes any string; nothing here checks it against the "1" or "0" convention.
	 */
	public void setFisqtysetoff(String fisqtysetoff) {
		this.fisqtysetoff = fisqtysetoff;
	}

	public BigDecimal getFsetoffqty() {
		return fsetoffqty;
	}

	/**
	 * No relation between fsetoffqty, fqty, fforecastqty and fremainqty is kept here; each
	 * quantity is set on its own.
	 */
	public void setFsetoffqty(BigDecimal fsetoffqty) {
		this.fsetoffqty = fsetoffqty;
	}

	public BigDecimal getFqty() {
		return fqty;
	}

	public void setFqty(BigDecimal fqty) {
		this.fqty = fqty;
	}

	public BigDecimal getFforecastqty() {
		return fforecastqty;
	}

	/**
	 * BigDecimal keeps its scale, so 5 and 5.00 stored here are unequal under equals, although
	 * compareTo returns 0.
	 */
	public void setFforecastqty(BigDecimal fforecastqty) {
		this.fforecastqty = fforecastqty;
	}

	public BigDecimal getFremainqty() {
		return fremainqty;
	}

	public void setFremainqty(BigDecimal fremainqty) {
		this.fremainqty = fremainqty;
	}

	public BigDecimal getFsalremainqty() {
		return fsalremainqty;
	}

	public void setFsalremainqty(BigDecimal fsalremainqty) {
		this.fsalremainqty = fsalremainqty;
	}

	public BigDecimal getFexecqty() {
		return fexecqty;
	}

	public void setFexecqty(BigDecimal fexecqty) {
		this.fexecqty = fexecqty;
	}

	public BigDecimal getFhwremainqty() {
		return fhwremainqty;
	}

	public void setFhwremainqty(BigDecimal fhwremainqty) {
		this.fhwremainqty = fhwremainqty;
	}

	/**
	 * Returns the same Date object created at construction, so a caller that changes it changes
	 * this row.
	 */
	public Date getFcreatetime() {
		return fcreatetime;
	}

	public Date getFokdate() {
		return fokdate;
	}

	public Date getFfinishdate() {
		return ffinishdate;
	}

	public Date getFsetoffdate() {
		return fsetoffdate;
	}
}
