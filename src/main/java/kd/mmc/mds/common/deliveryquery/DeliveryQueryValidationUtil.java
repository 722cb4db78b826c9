/*
 * Checks the mappers built by DeliveryQueryManger: for each one, that materiel, qty, deliverydate
 * and stockorg are mapped, and that materiel uses convert type "0" (source field). Every failing
 * check appends a message prefixed with the data source number to the shared errMsg, and the
 * overall result is false if any check fails. All checks run on all mappers, so the caller
 * receives every problem in one message.
 */
package kd.mmc.mds.common.deliveryquery;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mds.common.deliveryquery.model.DeliveryBillMapper;

/**
 * 发货查询方案校验工具
 */
public class DeliveryQueryValidationUtil {
	/**
	 * Both checks run for every mapper even after one fails, so errMsg collects all problems
	 * rather than just the first.
	 */
	public static boolean checkDeliveryQuerySet(List<DeliveryBillMapper> mappers, StringBuilder errMsg) {
		boolean flag = true;
		for (DeliveryBillMapper mapper : mappers) {
			if (!checkRequired(mapper, errMsg)) {
				flag = false;
			}
			if (!checkRule(mapper, errMsg)) {
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * 必填项校验
	 */
	private static boolean checkRequired(DeliveryBillMapper mapper, StringBuilder errMsg) {
		List<String> errList = new LinkedList<>();

		Map<String, String> destRelSrcMap = mapper.getDestRelSrcMap();
		String sourceNumber = mapper.getSourceNumber();
		String material = destRelSrcMap.get("materiel");
		String stockorg = destRelSrcMap.get("stockorg");
		String qty = destRelSrcMap.get("qty");
		String deliverydate = destRelSrcMap.get("deliverydate");

		// StringUtils.isEmpty treats both an unmapped field (null) and an empty mapping as
		// missing.
		if (StringUtils.isEmpty(material)) {
			errList.add(ResManager.loadKDString("物料字段为空", "DeliveryQueryValidationUtil_0", "mmc-mds-common",
					new Object[0]));
		}

		if (StringUtils.isEmpty(qty)) {
			errList.add(ResManager.loadKDString("数量字段为空", "DeliveryQueryValidationUtil_1", "mmc-mds-common",
					new Object[0]));
		}

		if (StringUtils.isEmpty(deliverydate)) {
			errList.add(ResManager.loadKDString("出库日期字段为空", "DeliveryQueryValidationUtil_2", "mmc-mds-common",
					new Object[0]));
		}

		if (StringUtils.isEmpty(stockorg)) {
			errList.add(ResManager.loadKDString("库存组织字段为空", "DeliveryQueryValidationUtil_3", "mmc-mds-common",
					new Object[0]));
		}

		// For source "DS01" missing qty and stockorg, the text is the prefix, then "DS01 '：", then
		// both messages joined by ";", then "。".
		if (errList.size() > 0) {
			String err = String.join(";", errList);
			errMsg.append(ResManager.loadKDString("数据源配置' ", "DeliveryQueryValidationUtil_4", "mmc-mds-common",
					new Object[0]));
			errMsg.append(sourceNumber).append(" '：");
			errMsg.append(err).append("。");
			return false;
		}
		return true;

	}

	/**
	 * 规则校验
	 */
	private static boolean checkRule(DeliveryBillMapper mapper, StringBuilder errMsg) {
		StringBuilder itemErrMsg = new StringBuilder();
		String sourceNumber = mapper.getSourceNumber();
		Map<String, String> destRelConvertTypeMap = mapper.getDestRelConvertTypeMap();

		// 物料字段仅支持 源单字段
		// 字段转换方式为0表示源单字段
		String converttype = destRelConvertTypeMap.get("materiel");
		// An unmapped materiel gives null here and fails this check too, so a missing material
		// field produces both a required-field message and this one.
		if (!"0".equals(converttype)) {
			itemErrMsg.append(ResManager.loadKDString("物料字段当前只支持'源单字段'映射类型。",
					"DeliveryQueryValidationUtil_5", "mmc-mds-common", new Object[0]));
		}

		if (itemErrMsg.length() > 0) {
			errMsg.append(ResManager.loadKDString("数据源配置' ", "DeliveryQueryValidationUtil_4", "mmc-mds-common",
					new Object[0]));
			errMsg.append(sourceNumber).append(" '：");
			errMsg.append(itemErrMsg);
			return false;
		}

		return true;
	}
}
