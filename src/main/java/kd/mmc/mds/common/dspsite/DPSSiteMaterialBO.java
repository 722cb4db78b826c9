/*
 * Carries one material through the allocation handler chain, holding the scheme ids and the
 * material's sales orders as the handlers fill them in. The same instance is passed to every
 * handler in turn, so each step sees what the earlier steps wrote. The handlers read the logger
 * for step logs, the snapshot id for supply queries, the setoff scheme for linking reports, and
 * the order list for matching and saving.
 */
package kd.mmc.mds.common.dspsite;

import java.util.ArrayList;
import java.util.List;

import kd.mmc.mds.common.impl.KDCloudMdsNewLogRecorder;

/**
 * 一个物料一次分配计算的数据：方案信息、销售订单和运行日志，由处理链逐步填写。
 */
public class DPSSiteMaterialBO {

	/**
	 * Every handler shown calls createStepLog on it without a null check, so it must be set before
	 * the chain runs.
	 */
	private KDCloudMdsNewLogRecorder logger;
	private Long materialid;
	/** 供应定义 mds_sitebasedata */
	private Long basedataid;
	private Boolean quota;
	private Long dummysiteid;
	private Long siteschemeid;
	/** 冲销方案 */
	private Long fnschemeid;
	/**
	 * Passed to MDSUtils.loadCacheDatas by the supply readers; when that call returns null, they
	 * query live data instead.
	 */
	private Long snapshotschemeid;
	/**
	 * Starts empty rather than null, because the handlers iterate over it directly; the setter
	 * replaces the whole list.
	 */
	private List<DPSSiteSaleOrderBO> saleorders = new ArrayList<>();

	public KDCloudMdsNewLogRecorder getLogger() {
		return logger;
	}

	public void setLogger(KDCloudMdsNewLogRecorder logger) {
		this.logger = logger;
	}

	public Long getMaterialid() {
		return materialid;
	}

	public void setMaterialid(Long materialid) {
		this.materialid = materialid;
	}

	public Long getBasedataid() {
		return basedataid;
	}

	public void setBasedataid(Long basedataid) {
		this.basedataid = basedataid;
	}

	public void setQuota(Boolean quota) {
		this.quota = quota;
	}

	public Long getDummysiteid() {
		return dummysiteid;
	}

	public void setDummysiteid(Long dummysiteid) {
		this.dummysiteid = dummysiteid;
	}

	public Long getSiteschemeid() {
		return siteschemeid;
	}

	public void setSiteschemeid(Long siteschemeid) {
		this.siteschemeid = siteschemeid;
	}

	public Long getFnschemeid() {
		return fnschemeid;
	}

	public void setFnschemeid(Long fnschemeid) {
		this.fnschemeid = fnschemeid;
	}

	public Long getSnapshotschemeid() {
		return snapshotschemeid;
	}

	public void setSnapshotschemeid(Long snapshotschemeid) {
		this.snapshotschemeid = snapshotschemeid;
	}

	public List<DPSSiteSaleOrderBO> getSaleorders() {
		return saleorders;
	}

	public void setSaleorders(List<DPSSiteSaleOrderBO> saleorders) {
		this.saleorders = saleorders;
	}
}
