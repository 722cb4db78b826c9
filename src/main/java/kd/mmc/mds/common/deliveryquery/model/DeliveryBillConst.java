package kd.mmc.mds.common.deliveryquery.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 发货数据字段常量
 */
public class DeliveryBillConst {

	/**
	 * Destination fields selected from every delivery source, in a fixed order, so that all
	 * sources share one column layout.
	 */
	public static Set<String> selectFieldSet = Collections.unmodifiableSet(
			new LinkedHashSet<>(Arrays.asList("materiel", "stockorg", "qty", "deliverydate", "unit")));

	private DeliveryBillConst() {
	}
}
