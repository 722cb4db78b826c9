/*
 * Holds the settings of one delivery data source: its source and entity numbers, a filter tag,
 * delivery type, bill type and two string-to-string maps. The getters return the stored map
 * references themselves, so a caller that changes a returned map changes this object's state. Some
 * values, such as the source name and the set id, can be written but not read back through this
 * class.
 */
package kd.mmc.mds.common.deliveryquery.model;

import java.util.Map;

/**
 * 发货数据源映射
 */
public class DeliveryBillMapper {
	private Object deliveryquerysetId;
	private String sourceNumber;
	private String sourceName;
	/**
	 * Stored as passed to the setter; the getter hands back this same map instance.
	 */
	private Map<String, String> destRelSrcMap;
	/**
	 * Kept as a separate map from destRelSrcMap; both are stored by reference.
	 */
	private Map<String, String> destRelConvertTypeMap;
	private String filters_tag;
	private String entityNumber;
	private String deliverytype;
	private Object billtype;

	public void setDeliveryquerysetId(Object deliveryquerysetId) {
		this.deliveryquerysetId = deliveryquerysetId;
	}

	public String getSourceNumber() {
		return sourceNumber;
	}

	public void setSourceNumber(String sourceNumber) {
		this.sourceNumber = sourceNumber;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public Map<String, String> getDestRelSrcMap() {
		return destRelSrcMap;
	}

	public void setDestRelSrcMap(Map<String, String> destRelSrcMap) {
		this.destRelSrcMap = destRelSrcMap;
	}

	public Map<String, String> getDestRelConvertTypeMap() {
		return destRelConvertTypeMap;
	}

	public void setDestRelConvertTypeMap(Map<String, String> destRelConvertTypeMap) {
		this.destRelConvertTypeMap = destRelConvertTypeMap;
	}

	public String getFilters_tag() {
		return filters_tag;
	}

	public void setFilters_tag(String filters_tag) {
		this.filters_tag = filters_tag;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getDeliverytype() {
		return deliverytype;
	}

	public void setDeliverytype(String deliverytype) {
		this.deliverytype = deliverytype;
	}

	public Object getBilltype() {
		return billtype;
	}

	public void setBilltype(Object billtype) {
		this.billtype = billtype;
	}
}
