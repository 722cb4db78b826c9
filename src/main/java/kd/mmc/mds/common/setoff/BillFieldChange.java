/*
 * Generates supply or demand record rows from one data-source configuration. It reads the
 * configuration and its field mapping, then combines a material filter with the configuration's
 * serialized filter condition. It queries the source bill, taking rows from a run cache when the
 * run id is positive and from the database otherwise. Each source row's columns are copied or
 * computed onto a new destination object, and the objects are inserted in batches. Sales orders
 * take their own path, which fills many defaults from the order entry and links an outbound
 * record; every other source bill shares one generic path. The mapping must hold a record-date
 * entry, and it must also hold a material entry when no prebuilt material filter map is passed.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;

/**
 * 本单位需求、供需汇总表生成数据核心处理平台
 *
 */
public class BillFieldChange {
	/**
	 * Entity number of forecast bills. As a source, it adds an enabled-status filter, a fixed
	 * selector list and default values for supply records.
	 */
	private static final String MDS_DATA = "mds_data";
	/**
	 * Entity number of sales orders. A configuration whose source bill equals this goes through
	 * genSaleOrderRecords instead of genCommonRecords.
	 */
	private static final String SM_SALORDER = "sm_salorder";
	private static final Log logger = LogFactory.getLog(BillFieldChange.class);

	/**
	 * All members are static, so instances are never needed.
	 */
	private BillFieldChange() {
	}

	/**
	 * 根据一个数据来源配置来生成需求或者供应这张单据的数据
	 * 
	 * @param billFieldId
	 *            数据来源ID
	 * @param toolid
	 *            MRP运算工具表内码
	 * @param setid
	 *            本单位需求、供需套设置表内码
	 * @param MrpDateid
	 *            本单位需求、供需运算记录表内码
	 * @param sxh
	 *            时序
	 * @param matidlst
	 *            物料内码列表
	 * @param orderidlst
	 *            销售订单内码列表。
	 * @param mdsidlist
	 *            预测清空需求内码列表。
	 */
	public static void genSetoffSourceRecords(Long billFieldId, Long toolid, Long setid, Long MrpDateid, Integer sxh,
			List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist) {
		// Passing a null material filter map makes the material condition come from matidlst
		// through getMaterialFilter.
		genSetoffSourceRecords(billFieldId, toolid, setid, MrpDateid, sxh, matidlst, orderidlst, mdsidlist, null);
	}

	/**
	 * 根据一个数据来源配置来生成需求或者供应这张单据的数据
	 * 
	 * @param billFieldId
	 *            数据来源ID
	 * @param toolid
	 *            MRP运算工具表内码
	 * @param setid
	 *            本单位需求、供需套设置表内码
	 * @param MrpDateid
	 *            本单位需求、供需运算记录表内码
	 * @param sxh
	 *            时序
	 * @param matidlst
	 *            物料内码列表
	 * @param orderidlst
	 *            销售订单内码列表。
	 * @param mdsidlist
	 *            预测清空需求内码列表。
	 */
	public static void genSetoffSourceRecords(Long billFieldId, Long toolid, Long setid, Long MrpDateid, Integer sxh,
			List<Long> matidlst, Set<Long> orderidlst, Set<Long> mdsidlist, Map<String, QFilter> materialQFilter) {

		// 查询数据来源配置
		QFilter qfiltersor = new QFilter("id", "=", billFieldId);
		// An id that matches no configuration ends the call without generating anything.
		DynamicObject sourfield = QueryServiceHelper.queryOne("mrp_resource_dataconf_rgt", getDataSourceSelectors(),
				new QFilter[] { qfiltersor });
		if (sourfield == null) {
			return;
		}

		// 查询实体字段映射
		QFilter qfilter = new QFilter("id", "=", sourfield.getLong("billfieldtransfer"));
		// Each row returned carries one mapping entry (the entryentity columns) next to the header
		// columns. The header values such as srcbill and destbill are therefore read from the
		// first row.
		DynamicObjectCollection billfieldentry = QueryServiceHelper.query("mrp_billfieldtransfer",
				getTransferSelectors(), new QFilter[] { qfilter });

		// A mapping with no rows generates nothing.
		if (billfieldentry.isEmpty()) {
			return;
		}

		// 本次具体实现的过滤条件。
		String filter = sourfield.getString("filter_tag");
		// 汇总的单据
		String srcbill = billfieldentry.get(0).getString("srcbill.id");
		// 需求单对象
		String destbill = billfieldentry.get(0).getString("destbill.id");

		List<QFilter> lQFilters = new ArrayList<>();
		// Both branches start from the always-true condition 1 = 1, so the material filter can be
		// ANDed onto it.
		if (SM_SALORDER.equals(srcbill)) {
			// 处理销售订单的汇总操作
			QFilter billFilter = new QFilter("1", "=", 1);
			// A prebuilt map is keyed by source entity number. If the source has no key in the
			// map, this source is skipped entirely instead of running unfiltered.
			if (materialQFilter != null) {
				QFilter matFilter = materialQFilter.get(srcbill);
				if (matFilter == null) {
					// 在预算运算时没有，则直接返回
					return;
				}
				billFilter.and(matFilter);
			} else {
				// Without a prebuilt map, the material condition is built from the mapping. This
				// throws if the mapping has no materiel entry.
				billFilter.and(getMaterialFilter(sourfield.getLong("billfieldtransfer"), matidlst));
			}
			lQFilters.add(billFilter);

			logger.info("本次冲销时从实体字段映射中获取的过滤条件字符串:" + filter);

			// The filter list here holds only the material condition; genSaleOrderRecords adds its
			// entry conditions in front of it.
			genSaleOrderRecords(billfieldentry, MrpDateid, toolid, setid, sxh, destbill, filter, lQFilters);
		} else {
			QFilter billFilter = new QFilter("1", "=", 1);
			if (MDS_DATA.equals(srcbill)) {

				// Only forecast bills whose enablestatus is A are summarized.
				billFilter.and(new QFilter("enablestatus", "=", "A"));
			}

			// Same rule as the sales-order branch: with a prebuilt map, a missing key for this
			// source means nothing is generated.
			if (materialQFilter != null) {
				QFilter matFilter = materialQFilter.get(srcbill);
				if (matFilter == null) {
					// 在预算运算时没有，则直接返回
					return;
				}
				billFilter.and(matFilter);
			} else {
				billFilter.and(getMaterialFilter(sourfield.getLong("billfieldtransfer"), matidlst));
			}

			lQFilters.add(billFilter);

			// 其它单据的汇总操作
			genCommonRecords(billfieldentry, MrpDateid, toolid, setid, sxh, filter, lQFilters);
		}
	}

	/**
	 * 根据过滤条件拉取供需单面的数据。
	 * 
	 * @param billfield
	 *            字段映射
	 * @param entityNumber
	 *            单据的标识
	 * @param Mrpdateid
	 *            运算单内码
	 * @param filter
	 *            过滤条件字符串
	 * @return 按条件过滤后的单据
	 */
	private static DataSet getDataByFilter(DynamicObjectCollection billfield, String entityNumber, Long Mrpdateid,
			String filter, List<QFilter> addqfs) {
		// A blank filter string leaves an empty condition; otherwise the condition is deserialized
		// from its JSON form.
		FilterCondition filterCondition = new FilterCondition();
		if (!StringUtils.isBlank(filter)) {
			filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
		}
		filterCondition.setFilter(filter);
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
		FilterBuilder fb = new FilterBuilder(mainType, filterCondition);

		TimeService timeService = new TimeService();
		fb.setTimeService(timeService);
		UserService userService = new UserService();
		fb.setUserService(userService);
		// The builder turns the condition into a single QFilter against the source entity's
		// metadata. It is given the time and user services before building.
		fb.buildFilter(false);
		QFilter filters = fb.getQFilter();

		String selfield;
		// Forecast bills use fixed selectors that match what addMdsDataDefValue reads. Other bills
		// derive their selectors from the mapping.
		if (MDS_DATA.equals(entityNumber)) {
			selfield = getMdsDataSelectors();
		} else {
			selfield = getOtherBillSearchField(billfield, mainType);
		}

		DataSet coll = null;
		// With no extra filters, only the configuration's filter is applied. The cache is tried
		// first when the run id is positive, and a null cache result falls back to a direct query.
		if (addqfs == null) {
			if (Mrpdateid > 0) {
				coll = SetOffCommonUtil.loadCacheDatas(Mrpdateid, entityNumber, selfield, new QFilter[] { filters });
			}

			if (coll == null) {
				coll = QueryServiceHelper.queryDataSet("getDataByFilterMDS", entityNumber, selfield,
						new QFilter[] { filters }, null);
			}

		} else {
			// The configuration filter is appended to the supplied list, and the whole list is
			// passed as one array so all of its conditions apply together.
			addqfs.add(filters);
			QFilter[] qfs = new QFilter[addqfs.size()];
			addqfs.toArray(qfs);
			if (Mrpdateid.compareTo(0L) > 0) {
				coll = SetOffCommonUtil.loadCacheDatas(Mrpdateid, entityNumber, selfield, qfs);
			}
			if (coll == null) {
				coll = QueryServiceHelper.queryDataSet("getDataByFilterMDS", entityNumber, selfield, qfs, null);
			}
		}

		return coll;
	}

	/**
	 * 根据过滤条件拉取销售订单数据的数据。
	 * 
	 * @param billfieldentry
	 *            实体字段映射
	 * @param Mrpdateid
	 *            运算单号
	 * @param filter
	 *            过滤条件字符串
	 * @param addqfs
	 *            附加过滤条件
	 * @return 按条件过滤后的单据
	 */
	private static DataSet getDataByFilterSalorder(DynamicObjectCollection billfieldentry, Long Mrpdateid, String filter,
			List<QFilter> addqfs) {
		// Mirrors getDataByFilter with the entity fixed to sales orders. addqfs must be non-null
		// here; genSaleOrderRecords always passes its own list.
		String entityNumber = SM_SALORDER;
		FilterCondition filterCondition = new FilterCondition();
		if (!StringUtils.isBlank(filter)) {
			filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
		}
		filterCondition.setFilter(filter);
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
		FilterBuilder fb = new FilterBuilder(mainType, filterCondition);

		TimeService timeService = new TimeService();
		fb.setTimeService(timeService);
		UserService userService = new UserService();
		fb.setUserService(userService);
		fb.buildFilter(false);
		QFilter filters = fb.getQFilter();
		// The built filter is added after the entry and material conditions already in the list.
		addqfs.add(filters);
		QFilter[] qfs = new QFilter[addqfs.size()];
		addqfs.toArray(qfs);

		logger.info("本次冲销产生的最终过滤条件的FILTER:" + filters);

		// getSearchField adds the fixed sales-order columns that genSaleOrderRecords reads for its
		// defaults.
		String selfield = getSearchField(billfieldentry, mainType);
		DataSet coll = null;
		// Cached rows are used when the run id is positive, and a database query is used when the
		// cache returns null.
		if (Mrpdateid.compareTo(0L) > 0) {
			coll = SetOffCommonUtil.loadCacheDatas(Mrpdateid, entityNumber, selfield, qfs);
		}
		if (coll == null) {
			coll = QueryServiceHelper.queryDataSet("getDataByFilterSalorder", entityNumber, selfield, qfs, null);
		}

		return coll;
	}

	/**
	 * 获取物料主键过滤条件
	 * 
	 * @param billFieldId
	 *            实体字段映射ID
	 * @param matidlst
	 *            物料内码列表
	 * @return 物料主键过滤条件
	 */
	private static QFilter getMaterialFilter(Long billFieldId, List<Long> matidlst) {
		// When several mapping entries target materiel, the last one processed decides the field
		// used.
		QFilter res = null;
		boolean hasmatkey = false;

		QFilter billfieldFilter = new QFilter("id", "=", billFieldId);

		DynamicObjectCollection billfieldentry = QueryServiceHelper.query("mrp_billfieldtransfer",
				getTransferSelectors(), new QFilter[] { billfieldFilter });
		// Converttype 0 filters on the mapped source field. Any other type uses calculateexc as
		// the field path. For example, an entry with converttype 0 and source field F gives the
		// condition F in matidlst.
		for (DynamicObject fieldEntry : billfieldentry) {
			String contype = fieldEntry.getString("entryentity.converttype");

			if ("materiel".equals(fieldEntry.getString("entryentity.destfieldflag"))) {
				hasmatkey = true;
				if ("0".equals(contype)) {
					res = new QFilter(fieldEntry.getString("entryentity.sourcefieldflag"), "in", matidlst);
				} else {
					res = new QFilter(fieldEntry.getString("entryentity.calculateexc"), "in", matidlst);
				}

			}
		}
		// A mapping without a materiel entry is rejected, because the material condition is what
		// limits the query.
		if (!hasmatkey) {
			throw new KDBizException(ResManager.loadKDString("实体字段映射需要配置物料字段的映射信息。", "BillFieldChange_0",
					"mmc-mds-common", new Object[0]));
		}
		return res;
	}

	/**
	 * 生成供需方记录
	 * 
	 * @param billfield
	 *            字段映射
	 * @param MrpDateid
	 *            运算单内码
	 * @param toolid
	 *            MRP运算工具表内码
	 * @param setid
	 *            本单位需求、供需套设置表内码
	 * @param sxh
	 *            时序
	 * @param filter
	 *            过滤条件字符串
	 * @param qfs
	 *            附加过滤条件
	 */
	private static void genCommonRecords(DynamicObjectCollection billfield, Long MrpDateid, Long toolid, Long setid,
			Integer sxh, String filter, List<QFilter> qfs) {
		// Header values are the same on every mapping row, so they are read from the first row.
		String sourcebill = billfield.get(0).getString("srcbill.id");
		String destbill = billfield.get(0).getString("destbill.id");

		boolean flag = false;
		String materialField = null;
		// One pass checks that record date is mapped and remembers the source field that feeds
		// materiel. That field is read later for sources without a fixed material column.
		for (DynamicObject item : billfield) {
			if ("recorddate".equals(item.getString("entryentity.destfieldflag"))) {
				flag = true;
			}
			if ("materiel".equals(item.getString("entryentity.destfieldflag"))) {
				String contype = item.getString("entryentity.converttype");
				if ("0".equals(contype)) {
					materialField = item.getString("entryentity.sourcefieldflag");
				} else {
					materialField = item.getString("entryentity.calculateexc");
				}
			}
		}

		if (!flag) {
			throw new KDBizException(ResManager.loadKDString("实体字段映射需要配置目标实体为供/需方记录表的记录日期字段的映射信息",
					"BillFieldChange_1", "mmc-mds-common", new Object[0]));
		}
		List<DynamicObject> dynSet = new ArrayList<>();
		// Only the first mapping or field exception in a call is logged. Later failures are
		// swallowed, and the affected field keeps its previous value.
		boolean debugerr = true;
		// Try-with-resources closes the DataSet even when a row throws.
		try (DataSet ds = getDataByFilter(billfield, sourcebill, MrpDateid, filter, qfs)) {

			// Holds the materials that already have a zero-quantity supply row, so each material
			// keeps at most one.
			Set<Long> mathaszero = new HashSet<>(10005);
			while (ds.hasNext()) {
				Row srcData = ds.next();

				DynamicObject recordData = getNewDynamicObject(destbill);

				// Every generated row gets a fresh id from the destination entity.
				recordData.set("id", genLongId(destbill));

				// Forecast defaults are set before the mapping runs, so mapping entries can
				// overwrite them.
				if (MDS_DATA.equals(sourcebill) && "mds_providerrecord".equals(destbill)) {
					addMdsDataDefValue(recordData, srcData);
				}
				for (DynamicObject item : billfield) {
					String contype = item.getString("entryentity.converttype");
					try {
						// Converttype 0 copies the mapped source column and converttype 4 copies
						// the column named in calculateexc. Any other type is either evaluated as
						// a formula, where a null result leaves the field untouched, or resolved
						// to a column name through getExecfiledName.
						if ("0".equals(contype)) {
							//直接赋值
							recordData.set(item.getString("entryentity.destfieldflag"),
									srcData.get(item.getString("entryentity.sourcefieldflag")));
						} else if ("4".equals(contype)) {
							//不转换直接赋值
							recordData.set(item.getString("entryentity.destfieldflag"),
									srcData.get(item.getString("entryentity.calculateexc")));
						} else {
							String exestr = item.getString("entryentity.calculateexc");
							//是否需要进行属性计算
							if (FormulaExec.IsexecMode(exestr)) {
								Object execval = FormulaExec.exec(exestr, srcData);
								//进行了属性计算时，执行结果赋值
								if (execval != null) {
									recordData.set(item.getString("entryentity.destfieldflag"), execval);
								}
							} else {
								//否则按扩展运算赋值
								String dstag = item.getString("entryentity.destfieldflag");
								String execfiledName = SetOffCommonUtil.getExecfiledName(exestr, dstag);
								recordData.set(dstag, srcData.get(execfiledName));
							}
						}
					} catch (Exception e1) {
						if (debugerr) {
							logger.warn(e1);
							debugerr = false;
						}

					}
				}
				// A defineconfig of 1 passes the mapped record date through getConfigDate before
				// the null check.
				String configtype = recordData.getString("defineconfig");
				if ("1".equals(configtype)) {
					recordData.set("recorddate", SetOffCommonUtil.getConfigDate(recordData.getDate("recorddate")));
				}

				// A row without a record date aborts the whole generation. The exception is
				// rewrapped by the outer catch.
				if (recordData.getDate("recorddate") == null) {
					throw new KDBizException(ResManager.loadKDString("请给对应实体字段映射信息中的记录日期字段设置正确的日期字段的映射值", "BillFieldChange_2",
							"mmc-mds-common", new Object[0]));
				}

				try {
					// Only demand records receive the time-sequence value, and their setoffqty
					// starts equal to the mapped qty.
					if ("mds_requestrecord".equals(destbill)) {
						recordData.set("sxh", sxh);
						recordData.set("setoffqty", recordData.getBigDecimal("qty"));
					}
				} catch (Exception e1) {
					if (debugerr) {
						logger.warn(e1);
						debugerr = false;
					}
				}
				// These system fields are set after the mapping, so they overwrite any mapped
				// values with the same names.
				recordData.set("toolid", toolid);
				recordData.set("setid", setid);
				recordData.set("transferid", billfield.get(0).getLong("id"));

				recordData.set("creator", Long.valueOf(RequestContext.get().getUserId()));
				recordData.set("createtime", new Date());
				recordData.set("billstatus", 'A');
				recordData.set("billtag", sourcebill);
				recordData.set("billid", srcData.getLong("id"));

				// A missing or non-positive org falls back to the current request's organization.
				if (recordData.getLong("org") <= 0L) {
					recordData.set("org", RequestContext.get().getOrgId());
				}

				// Sales outbound bills and delivery notices take material and entry id from fixed
				// entry columns, overriding the mapping. The mds_fnreport source uses its own id
				// as the entry id.
				if ("im_saloutbill".equals(sourcebill)) {
					recordData.set("materiel", srcData.getLong("billentry.material.masterid"));
					recordData.set("billentryid", srcData.get("billentry.id"));
				} else if ("sm_delivernotice".equals(sourcebill)) {
					recordData.set("materiel", srcData.getLong("billentry.materialmasterid"));
					recordData.set("billentryid", srcData.get("billentry.id"));
				} else if ("mds_fnreport".equals(sourcebill)) {
					recordData.set("billentryid", srcData.get("id"));
				} else {
					try {
						// For other sources, the material comes from the mapped source field. A
						// read failure is logged once and skipped.
						if (materialField != null) {
							recordData.set("materiel", srcData.getLong(materialField));
						}
					} catch (Exception e1) {
						if (debugerr) {
							logger.warn(e1);
							debugerr = false;
						}
					}
				}
				// Rows without a material or with negative quantity are dropped.
				if (recordData.getLong("materiel") <= 0L
						|| recordData.getBigDecimal("qty").compareTo(BigDecimal.ZERO) < 0) {
					//如果物料字段没有值不插入
					continue;
				}

				// Zero-quantity rows are kept only for supply records, and only once per material.
				// For example, three zero-quantity supply rows for the same material insert just
				// the first; zero-quantity demand rows are always dropped.
				if (recordData.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0) {
					//当数量等于0时，仅保留供应需要
					if (!"mds_providerrecord".equals(destbill)
							|| mathaszero.contains(recordData.getLong("materiel"))) {
						continue;
					}
					// 如果是供应,相同的物料只保留一条。
					mathaszero.add(recordData.getLong("materiel"));
				}

				dynSet.add(recordData);
				// The batch is flushed once it passes 10000 objects, so each full insert holds
				// 10001 rows. The list is then replaced.
				if (dynSet.size() > 10000) {

					DynamicObject[] dynObj = dynSet.toArray(new DynamicObject[dynSet.size()]);
					insertData(dynObj);
					dynSet = new ArrayList<>(10005);
				}
			}
		} catch (Exception e) {
			// Every failure, including the record-date check, is rethrown as KDBizException
			// carrying only the original message.
			throw new KDBizException(e.getMessage());
		}

		// The remaining rows are inserted after the loop; this array may be empty.
		DynamicObject[] dynObj = dynSet.toArray(new DynamicObject[dynSet.size()]);
		insertData(dynObj);
	}

	/**
	 * Fills supply-record fields from a forecast row. qty comes from the detail forecast quantity,
	 * setoffqty comes from the detail write-off number, and billtag is fixed to the forecast
	 * entity.
	 */
	private static void addMdsDataDefValue(DynamicObject recordData, Row srcData) {
		recordData.set("qty", srcData.get("detailentity.fcqty"));
		recordData.set("bno", srcData.getString("billno"));
		recordData.set("billid", srcData.getLong("id"));
		recordData.set("billentryid", srcData.getLong("detailentity.id"));
		recordData.set("materiel", srcData.getLong("detailentity.materialid"));
		recordData.set("billno", srcData.getString("billno"));
		recordData.set("org", srcData.getLong("org"));
		recordData.set("bstatus", "A");
		recordData.set("billunit", srcData.getLong("detailentity.baseunit"));
		recordData.set("billtag", MDS_DATA);
		recordData.set("fcvrnnum", srcData.getLong("fcvrnnum"));
		recordData.set("billrowno", srcData.getLong("detailentity.seq"));
		recordData.set("setoffqty", srcData.get("detailentity.writeoffnum"));
		recordData.set("billtypename",
				ResManager.loadKDString("预测\\需求计划处理", "BillFieldChange_3", "mmc-mds-common", new Object[0]));
	}

	/**
	 * 生成销售订单记录
	 * 
	 * @param billfieldentry
	 *            实体字段映射
	 * @param MrpDateid
	 *            运算单内码
	 * @param toolid
	 *            MRP运算工具表内码
	 * @param setid
	 *            本单位需求、供需套设置表内码
	 * @param sxh
	 *            时序
	 * @param destbill
	 *            合并后单据Number
	 * @param filter
	 *            过滤条件字符串
	 * @param qfsadd
	 *            附加过滤条件
	 */
	private static void genSaleOrderRecords(DynamicObjectCollection billfieldentry, Long MrpDateid, Long toolid,
			Long setid, Integer sxh, String destbill, String filter, List<QFilter> qfsadd) {
		// 必须要有配置"记录日期"
		boolean flag = false;
		// The mapping must target recorddate, because every generated row is checked for a record
		// date.
		for (DynamicObject fieldEntry : billfieldentry) {
			if ("recorddate".equals(fieldEntry.getString("entryentity.destfieldflag"))) {
				flag = true;
				break;
			}
		}

		if (!flag) {
			throw new KDBizException(ResManager.loadKDString("实体字段映射需要配置目标实体为供/需方记录表的记录日期字段的映射信息",
					"BillFieldChange_1", "mmc-mds-common", new Object[0]));
		}

		// Only entries with a positive material and a positive quantity are read. These conditions
		// come first, followed by the caller's material filter.
		QFilter entryFilter = new QFilter("billentry.materialmasterid", ">", 0);
		entryFilter.and(new QFilter("billentry.qty", ">", 0));
		List<QFilter> lQFilters = new ArrayList<>();
		lQFilters.add(entryFilter);
		if (qfsadd != null) {
			for (QFilter qitem : qfsadd) {
				lQFilters.add(qitem);
			}
		}

		List<DynamicObject> dynSet = new ArrayList<>(1000);
		boolean debugerr = true;
		try (DataSet ds = getDataByFilterSalorder(billfieldentry, MrpDateid, filter, lQFilters)) {
			while (ds.hasNext()) {
				Row saleorder = ds.next();
				RequestContext request = RequestContext.get();
				DynamicObject saleout = null;
				// The outbound record is looked up only when billentry.invqty is above zero. Its
				// id and biztime are linked onto the row below.
				if (saleorder.getBigDecimal("billentry.invqty").compareTo(BigDecimal.ZERO) > 0) {
					// 获取销售订单对应的出库单记录
					saleout = SetOffCommonUtil.getSaleOutobject(saleorder.getLong("id"));
				}
				DynamicObject recordData = getNewDynamicObject(destbill);
				String billno = saleorder.getString("billno");
				recordData.set("id", genLongId(destbill));
				recordData.set("billno", billno);
				recordData.set("bno", billno);
				recordData.set("toolid", toolid);
				recordData.set("setid", setid);
				recordData.set("billid", saleorder.getLong("id"));
				recordData.set("billstatus", 'A');
				recordData.set("billrowno", saleorder.get("billentry.seq"));
				recordData.set("billentryid", saleorder.get("billentry.id"));
				recordData.set("sxh", sxh);
				recordData.set("billtype", saleorder.getLong("billtype"));
				// The org comes from the request context rather than the order. A mapping entry
				// targeting org can still replace it later.
				recordData.set("org", RequestContext.get().getOrgId());
				recordData.set("bstatus", saleorder.get("closestatus"));
				recordData.set("transferid", billfieldentry.get(0).getLong("id"));

				recordData.set("creator", Long.valueOf(request.getUserId()));
				recordData.set("createtime", new Date());
				// 记录缺省的信息
				recordData.set("qty",
						saleorder.getBigDecimal("billentry.qty").subtract(saleorder.getBigDecimal("billentry.invqty")));
				recordData.set("materiel", saleorder.getLong("billentry.materialmasterid"));
				recordData.set("billunit", saleorder.getLong("billentry.unit"));
				recordData.set("accoutqty", saleorder.get("billentry.invqty"));
				recordData.set("setoffqty", saleorder.getBigDecimal("billentry.qty"));
				recordData.set("billtag", SM_SALORDER);
				// epd and rpd are read from entry columns. If reading them fails, the first
				// failure is logged and the row continues without them.
				try {
					recordData.set("epd", saleorder.get("billentry.hihn_hihn_epd"));
					recordData.set("rpd", saleorder.get("billentry.hihn_rpd"));
				} catch (Exception e1) {
					if (debugerr) {
						logger.warn(e1);
						debugerr = false;
					}
				}

				if (saleout != null) {
					recordData.set("saleorderoutid", saleout.getLong("id"));
					recordData.set("deleverydate", saleout.getDate("biztime"));
				}

				// The mapping runs after the defaults, so a mapped entry overrides any default of
				// the same name.
				for (DynamicObject item : billfieldentry) {
					String contype = item.getString("entryentity.converttype");
					try {

						if ("0".equals(contype)) {
							recordData.set(item.getString("entryentity.destfieldflag"),
									saleorder.get(item.getString("entryentity.sourcefieldflag")));

						} else if ("4".equals(contype)) {
							recordData.set(item.getString("entryentity.destfieldflag"),
									saleorder.get(item.getString("entryentity.calculateexc")));

						} else {
							String exestr = item.getString("entryentity.calculateexc");
							if (FormulaExec.IsexecMode(exestr)) {
								Object execval = FormulaExec.exec(exestr, saleorder);
								if (execval != null) {
									recordData.set(item.getString("entryentity.destfieldflag"), execval);
								}
							} else {
								String dstag = item.getString("entryentity.destfieldflag");
								String execfiledName = SetOffCommonUtil.getExecfiledName(exestr, dstag);
								recordData.set(dstag, saleorder.get(execfiledName));
							}
						}
					} catch (Exception e1) {
						if (debugerr) {
							logger.warn(e1);
							debugerr = false;
						}

					}
				}
				String configtype = recordData.getString("defineconfig");

				if ("1".equals(configtype)) {
					recordData.set("recorddate", SetOffCommonUtil.getConfigDate(recordData.getDate("recorddate")));
				}

				// The message includes the order's bill number so the failing order can be found.
				if (recordData.getDate("recorddate") == null) {
					throw new KDBizException(
							String.format(ResManager.loadKDString(
									"'%s':请给对应实体字段映射信息中的记录日期字段设置正确的日期字段的映射值。", "BillFieldChange_5",
									"mmc-mds-common", new Object[0]), billno));
				}

				dynSet.add(recordData);
				// The same batching as genCommonRecords: flush after 10000 objects.
				if (dynSet.size() > 10000) {

					DynamicObject[] dynObj = dynSet.toArray(new DynamicObject[dynSet.size()]);
					insertData(dynObj);
					dynSet = new ArrayList<>(10005);
				}
			}
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}

		DynamicObject[] dynObj = dynSet.toArray(new DynamicObject[dynSet.size()]);
		insertData(dynObj);

	}

	/**
	 * 获取销售订单中需要获取用于生成记录数据的内容
	 * 
	 * @param billfieldentry
	 *            实体字段映射
	 * @param mainType
	 *            销售订单实体类型
	 * @return 销售订单中需要获取用于生成记录数据的内容
	 */
	private static String getSearchField(DynamicObjectCollection billfieldentry, MainEntityType mainType) {
		// Fixed columns read by genSaleOrderRecords, plus the source columns each mapping entry
		// needs.
		Set<String> reSet = new HashSet<>(30);
		reSet.add("id");
		// 用于区分是否完结；
		reSet.add("closestatus");
		// 单据组织
		reSet.add("org");
		reSet.add("billno");
		// 单据日期
		reSet.add("biztime");

		reSet.add("billtype");

		reSet.add("billentry.qty");
		reSet.add("billentry.id");

		reSet.add("billentry.unit");
		reSet.add("billentry.materialmasterid");
		reSet.add("billentry.seq");
		reSet.add("billentry.deliverydate");
		reSet.add("billentry.invqty");
		reSet.add("billentry.invbaseqty");
		// Converttype 0 needs its source field and converttype 4 needs its calculateexc column.
		// Any other type is a formula, which needs the extra handling below.
		for (DynamicObject item : billfieldentry) {
			String contype = item.getString("entryentity.converttype");
			if ("0".equals(contype)) {
				String skey = item.getString("entryentity.sourcefieldflag");
				reSet.add(skey);
			} else if ("4".equals(contype)) {
				String skey = item.getString("entryentity.calculateexc");
				reSet.add(skey);
			} else {
				// 计算的公式
				Set<String> allfiled = getBillAllField(mainType);
				String exestr = item.getString("entryentity.calculateexc");
				// A formula containing an arithmetic operator is selected as a computed column
				// aliased tmpexe plus the destination field. For example, A*2 mapped to qty
				// becomes "A*2 as tmpexeqty".
				if (exestr.indexOf('+') >= 0 || exestr.indexOf('-') >= 0 || exestr.indexOf('*') >= 0
						|| exestr.indexOf('/') >= 0) {
					reSet.add(getDestFlagString(exestr, item.getString("entryentity.destfieldflag")));
				} else if (exestr.length() > 20) {
					for (String itemfield : allfiled) {
						if (exestr.indexOf(itemfield) >= 0) {
							reSet.add(itemfield);
						}
					}
				} else {

					// A short formula is selected only when it exactly matches a known field name.
					if (allfiled.contains(exestr)) {
						reSet.add(exestr);
					}
				}
			}
		}

		// The set removes duplicates, so the column order in the joined string is unspecified.
		return String.join(",", reSet);
	}

	/**
	 * 获取执行公式的属性
	 * 
	 * @param exestr
	 *            执行公式字符串
	 * @param deststr
	 *            目标实体字段
	 * @return 属性
	 */
	private static String getDestFlagString(String exestr, String deststr) {
		// Builds the "expression as alias" selector used for computed columns.
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(exestr);
		sBuilder.append(" as tmpexe");
		sBuilder.append(deststr);
		return sBuilder.toString();
	}

	/**
	 * 获取单据中需要获取用于生成记录数据的内容
	 * 
	 * @param billfieldentry
	 *            实体字段映射
	 * @param mainType
	 *            单据实体类型
	 * @return 单据中需要获取用于生成记录数据的内容
	 */
	private static String getOtherBillSearchField(DynamicObjectCollection billfieldentry, MainEntityType mainType) {
		Set<String> reSet = new HashSet<>();
		// The entity name decides which fixed columns are added; these are the columns
		// genCommonRecords reads directly for those sources.
		String srcbill = mainType.getName();
		reSet.add("id");
		if ("im_saloutbill".equals(srcbill)) {
			reSet.add("billentry.material.masterid");
			reSet.add("billentry.id");
		} else if ("sm_delivernotice".equals(srcbill)) {
			reSet.add("billentry.materialmasterid");
			reSet.add("billentry.id");
		} else if ("mds_fnreport".equals(srcbill)) {
			reSet.add("materialid");

		}

		// Uses the same per-converttype rules as getSearchField for the mapped columns.
		for (DynamicObject item : billfieldentry) {
			String contype = item.getString("entryentity.converttype");
			if ("0".equals(contype)) {
				reSet.add(item.getString("entryentity.sourcefieldflag"));
			} else if ("4".equals(contype)) {
				reSet.add(item.getString("entryentity.calculateexc"));
			} else {
				Set<String> allfiled = getBillAllField(mainType);
				String exestr = item.getString("entryentity.calculateexc");
				if (exestr.indexOf('+') >= 0 || exestr.indexOf('-') >= 0 || exestr.indexOf('*') >= 0
						|| exestr.indexOf('/') >= 0) {
					reSet.add(getDestFlagString(exestr, item.getString("entryentity.destfieldflag")));
				} else if (exestr.length() > 20) {
					for (String itemfield : allfiled) {
						if (exestr.indexOf(itemfield) >= 0) {
							reSet.add(itemfield);
						}
					}
				} else {
					if (allfiled.contains(exestr)) {
						reSet.add(exestr);
					}
				}
			}
		}
		return String.join(",", reSet);
	}

	/**
	 * 获取单据所有字段的信息
	 * 
	 * @param mainType
	 *            单据实体类型
	 * @return 所有字段的信息
	 */
	private static Set<String> getBillAllField(MainEntityType mainType) {
		// Collects the selectable field paths of an entity. Header fields are added by key. Entry
		// fields are added as entry.key, together with entry.id and entry.seq; for example, field
		// qty under entry E yields E.qty, E.id and E.seq.
		Set<String> reSet = new HashSet<>();
		Map<String, IDataEntityProperty> fields = mainType.getAllFields();
		Iterator<Map.Entry<String, IDataEntityProperty>> fits = fields.entrySet().iterator();
		int i = 0;
		while (fits.hasNext()) {
			Map.Entry<String, IDataEntityProperty> entry = fits.next();
			IDataEntityProperty entity = entry.getValue();
			String key = entry.getKey();
			String alias = entity.getAlias();
			i = i + 1;
			// Stops after the 500th field, so any later fields are never offered to formula
			// matching.
			if (i > 500) {
				// 非正常不会有这么大的字段。
				break;
			}
			// Fields without an alias are skipped.
			if (alias == null || "".equals(alias)) {
				continue;
			}

			if (!(entity.getParent() instanceof EntryType)) {
				reSet.add(key);
			} else if (entity.getParent() instanceof EntryType) {
				String pname = entity.getParent().getName();
				// Entry fields whose parent has an empty name are skipped, because no prefixed
				// path can be formed.
				if ("".equals(pname)) {
					continue;
				}
				String idkey = pname + ".id";
				reSet.add(idkey);
				String seqkey = pname + ".seq";
				reSet.add(seqkey);
				String skey = pname + "." + key;
				reSet.add(skey);
			}

		}
		return reSet;

	}

	/**
	 * 获取预测清单中需要获取用于生成记录数据的内容
	 * 
	 * @return 预测清单中需要获取用于生成记录数据的内容
	 */
	private static String getMdsDataSelectors() {
		// Columns read by addMdsDataDefValue. detailentity.datenode is also selected so that
		// mapping entries can use it.
		Set<String> selectors = new HashSet<>();
		selectors.add("id");
		selectors.add("billno");
		selectors.add("detailentity.fcqty");
		selectors.add("detailentity.id");
		selectors.add("detailentity.materialid");
		selectors.add("org");
		selectors.add("detailentity.baseunit");
		selectors.add("fcvrnnum");
		selectors.add("detailentity.seq");
		selectors.add("detailentity.writeoffnum");
		selectors.add("detailentity.datenode");
		return String.join(",", selectors);
	}

	/**
	 * 获取实体字段映射中需要获取用于生成记录数据的内容
	 * 
	 * @return 实体字段映射中需要获取用于生成记录数据的内容
	 */
	private static String getTransferSelectors() {
		// Header and entry columns of the field mapping. genSetoffSourceRecords and
		// getMaterialFilter both read these.
		Set<String> selectors = new HashSet<>();
		selectors.add("id");
		selectors.add("filter_tag");
		selectors.add("destbill.id");
		selectors.add("srcbill.id");
		selectors.add("entryentity.destfieldflag");
		selectors.add("entryentity.sourcefieldflag");
		selectors.add("entryentity.converttype");
		selectors.add("entryentity.calculateexc");
		selectors.add("entryentity.calculatetext");
		return String.join(",", selectors);
	}

	/**
	 * 获取单据数据来源用于生成记录数据时需要获取的字段
	 * 
	 * @return 单据数据来源用于生成记录数据时需要获取的字段
	 */
	private static String getDataSourceSelectors() {
		// Only the mapping link and the filter string are needed from the data-source
		// configuration.
		Set<String> selectors = new HashSet<>();
		selectors.add("id");
		selectors.add("billfieldtransfer");
		selectors.add("filter_tag");
		return String.join(",", selectors);
	}

	/**
	 * 生成一个新的动态对象。
	 * 
	 * @param entityNumber
	 *            集合的标识
	 * @return ORM的动态对象
	 */
	private static DynamicObject getNewDynamicObject(String entityNumber) {
		// Creates an empty object of the destination entity, which the caller then fills field by
		// field.
		return ORM.create().newDynamicObject(entityNumber);
	}

	/**
	 * 生成一个长整型的id
	 * 
	 * @param entityNumber
	 *            集合的标识
	 * @return 长整型的id
	 */
	private static Long genLongId(String entityNumber) {

		// Each call draws a new id for the given entity; genCommonRecords and genSaleOrderRecords
		// call it once per generated row.
		return ORM.create().genLongId(entityNumber);
	}

	/**
	 * 将一个集合中的单据插入到数据库中。
	 * 
	 * @param recordData
	 *            动态对象结合
	 */
	private static void insertData(DynamicObject[] recordData) {
		// Writes a whole batch in one insert call; both generators call this for every flush and
		// once more at the end.
		ORM.create().insert(recordData);
	}
}
