package kd.mmc.mds.common.setoff;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 供方记录
 *
 * One mds_providerrecord row, listed per material in ascending record date.
 */
public class NDBInfo {

	// 供方记录
	private DynamicObject itemobj;
	// 记录日期
	private Date reDate;
	// 物料ID
	private Long matid;
	// 单据分录ID
	private Long entryid;
	// 记录ID
	private Long mainid;
	// 预测版本
	private Long verid;

	public DynamicObject getItemobj() {
		return itemobj;
	}

	public void setItemobj(DynamicObject itemobj) {
		this.itemobj = itemobj;
	}

	public Date getReDate() {
		return reDate;
	}

	public void setReDate(Date reDate) {
		this.reDate = reDate;
	}

	public void setMatid(Long matid) {
		this.matid = matid;
	}

	public void setEntryid(Long entryid) {
		this.entryid = entryid;
	}

	public void setMainid(Long mainid) {
		this.mainid = mainid;
	}

	public void setVerid(Long verid) {
		this.verid = verid;
	}
}
