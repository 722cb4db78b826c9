/*
 * Builds and runs a delivery query from a saved query scheme (entity "mds_deliveryqueryset"). The
 * factory methods load the scheme, turn each enabled data-source entry into a DeliveryBillMapper
 * that maps target field names to source-bill fields or expressions, and validate all mappers
 * before handing back an instance. queryDeliverySet then queries each mapper's source bill entity
 * with the scheme filter plus a material filter, aliases the selected columns to target names, and
 * tags the rows with billtype and deliverytype. It feeds every per-source DataSet into one AlgoX
 * job session, appends rundate and deliveryqueryset columns, and reads the result back after the
 * session commits. Instances come only from create or createByDynamicObject, so billMappers is
 * always filled and checked before any query runs.
 */
package kd.mmc.mds.common.deliveryquery;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mmc.mds.common.deliveryquery.model.DeliveryBillConst;
import kd.mmc.mds.common.deliveryquery.model.DeliveryBillMapper;

/**
 * 发货查询执行器
 */
public class DeliveryQueryManger {
	/**
	 * Primary key of the scheme, taken from setObj in createByDynamicObject; it is stamped on
	 * every mapper and on every result row as deliveryqueryset.
	 */
	Object setId;
	DynamicObject setObj;
	/**
	 * Holds one mapper per enabled entry whose resource is set, built and validated once at
	 * creation and read by every queryDeliverySet call.
	 */
	List<DeliveryBillMapper> billMappers;// 筛选后的map

	/**
	 * Private so callers must go through the factories, which fill and validate billMappers.
	 */
	private DeliveryQueryManger() {
	}

	/**
	 * A null id is rejected here; a scheme that cannot be loaded arrives as null and is rejected
	 * by createByDynamicObject.
	 */
	public static DeliveryQueryManger create(Object setId) throws KDBizException {
		if (setId == null) {
			throw new KDBizException(
					ResManager.loadKDString("发货查询方案版本为空。", "DeliveryQueryManger_0", "mmc-mds-common", new Object[0]));
		}
		DynamicObject setObj = BusinessDataServiceHelper.loadSingleFromCache(setId, "mds_deliveryqueryset");
		return createByDynamicObject(setObj);
	}

	/**
	 * 通过发货查询方案创建
	 */
	public static DeliveryQueryManger createByDynamicObject(DynamicObject setObj) throws KDBizException {
		if (setObj == null) {
			throw new KDBizException(ResManager.loadKDString("发货查询方案为空。", "DeliveryQueryManger_1", "mmc-mds-common", new Object[0]));
		}
		DeliveryQueryManger manger = new DeliveryQueryManger();
		manger.setObj = setObj;
		manger.setId = setObj.getPkValue();
		manger.billMappers = manger.buildDeliveryBillMappers();
		// Validation keeps appending to this buffer for every mapper, so a single exception
		// reports all configuration problems at once.
		StringBuilder errMsg = new StringBuilder();
		if (!DeliveryQueryValidationUtil.checkDeliveryQuerySet(manger.billMappers, errMsg)) {
			throw new KDBizException(errMsg.toString());
		}
		return manger;
	}

	private ORM orm = ORM.create();

	/**
	 * 建立发货数据单据映射
	 */
	private List<DeliveryBillMapper> buildDeliveryBillMappers() {

		if (setObj == null) {
			setObj = BusinessDataServiceHelper.loadSingleFromCache(setId, "mds_deliveryqueryset");
		}
		if (setObj == null) {
			throw new KDBizException(ResManager.loadKDString("找不到发货查询方案，请检查配置。", "DeliveryQueryManger_2", "mmc-mds-common", new Object[0]));
		}

		// 发货数据源定义
		DynamicObjectCollection resourceentry = setObj.getDynamicObjectCollection("resourceentry");

		if (resourceentry == null) {
			throw new KDBizException(
					ResManager.loadKDString("发货查询方案，无发货数据源，请检查配置", "DeliveryQueryManger_3", "mmc-mds-common", new Object[0]));
		}

		// 筛选已启用的发货数据源
		List<DynamicObject> useResourceentry = resourceentry.stream().filter(o -> o.getBoolean("use"))
				.collect(Collectors.toList());
		// Only entries with the use flag set count; a scheme whose entries are all disabled fails
		// here rather than producing an empty query.
		if (useResourceentry.size() == 0) {
			throw new KDBizException(
					ResManager.loadKDString("发货查询方案，发货数据源未启用，请检查配置", "DeliveryQueryManger_4", "mmc-mds-common", new Object[0]));
		}

		List<DeliveryBillMapper> mappers = new LinkedList<>();
		for (DynamicObject entry : useResourceentry) {
			DynamicObject source = entry.getDynamicObject("resource");

			// Entries with no resource produce no mapper.
			if (source != null) {

				DeliveryBillMapper mapper = buildDeliveryBillMapper(entry);
				mapper.setDeliveryquerysetId(setId);
				mappers.add(mapper);

			}

		}
		// Enabled entries without a resource are skipped, so if every enabled entry lacks one the
		// result is empty and the "no data source" error is raised.
		if (mappers.isEmpty()) {
			throw new KDBizException(
					ResManager.loadKDString("发货查询方案，无发货数据源，请检查配置", "DeliveryQueryManger_3", "mmc-mds-common", new Object[0]));
		}

		return mappers;

	}

	/**
	 * Resolves the entry's resource to its full data-source config and then to that config's
	 * field-transfer scheme, both loaded by primary key from cache.
	 */
	private DeliveryBillMapper buildDeliveryBillMapper(DynamicObject entry) {
		DeliveryBillMapper mapper = new DeliveryBillMapper();

		DynamicObject source = entry.getDynamicObject("resource");
		String deliverytype = entry.getString("deliverytype");

		// 获取实体的数据
		source = BusinessDataServiceHelper.loadSingleFromCache(source.getPkValue(), "mrp_resource_dataconf_rgt");

		// 单据字段转换方案及其映射
		DynamicObject billfieldtransfer = source.getDynamicObject("billfieldtransfer");
		billfieldtransfer = BusinessDataServiceHelper.loadSingleFromCache(billfieldtransfer.getPkValue(),
				"mrp_billfieldtransfer");
		DynamicObjectCollection entryentity = billfieldtransfer.getDynamicObjectCollection("entryentity");

		// 读取数据源配置，组织基础数据
		String filter = source.getString("filter_tag");
		String sourceNumber = source.getString("number");
		String sourceName = source.getString("name");
		String entityNumber = billfieldtransfer.getDynamicObject("srcbill").getString("number");
		Object srcbillId = billfieldtransfer.getDynamicObject("srcbill").getPkValue();

		// 数据结构转换
		Map<String, String> destRelSrcMap = new HashMap<>(16);
		Map<String, String> destRelConvertTypeMap = new HashMap<>(16);
		// Each transfer row maps one destination field: convert type "0" stores the source field
		// name, and any other type stores the calculateexc expression instead; a repeated
		// destfieldflag keeps the last row's values.
		for (DynamicObject fieldConf : entryentity) {
			String sourcefieldflag = fieldConf.getString("sourcefieldflag");
			String destfieldflag = fieldConf.getString("destfieldflag");
			String converttype = fieldConf.getString("converttype");// 字段转换方式
			String calculateexc = fieldConf.getString("calculateexc");// 【混合计算】取值

			if ("0".equals(converttype)) {// 映射类型为：“源单字段”则直接使用字段值
				destRelSrcMap.put(destfieldflag, sourcefieldflag);
			} else {
				destRelSrcMap.put(destfieldflag, calculateexc);
			}

			destRelConvertTypeMap.put(destfieldflag, converttype);
		}

		// 基本单位判断
		String materialSrc = destRelSrcMap.get("materiel");
		String baseunitSrc = destRelSrcMap.get("unit");
		// When unit is unmapped but materiel maps to, for example, "material", unit becomes
		// "material.baseunit", so the material's base unit is selected.
		if (baseunitSrc == null && materialSrc != null) {
			destRelSrcMap.put("unit", materialSrc + ".baseunit");
		}
		mapper.setSourceNumber(sourceNumber);
		mapper.setSourceName(sourceName);
		mapper.setDestRelSrcMap(destRelSrcMap);
		mapper.setDestRelConvertTypeMap(destRelConvertTypeMap);
		mapper.setFilters_tag(filter);
		mapper.setEntityNumber(entityNumber);
		mapper.setDeliverytype(deliverytype);
		mapper.setBilltype(srcbillId);

		return mapper;
	}

	/**
	 * 执行发货数据查询
	 */

	public DataSet queryDeliverySet(Set<Long> materialIds) {
		// All per-source inputs and the output belong to this one session, which runs them
		// together on commit.
		JobSession session = AlgoX.createSession("DeliveryQueryManger", "DeliveryQueryManger");
		// 构建源数据
		List<DataSetInput> dataSetInputs = new LinkedList<>();
		for (DeliveryBillMapper mapper : billMappers) {

			// 读取映射配置
			String entityNumber = mapper.getEntityNumber();
			String filters_tag = mapper.getFilters_tag();
			Object billtype = mapper.getBilltype();
			String deliverytype = mapper.getDeliverytype();
			Map<String, String> destRelSrcMap = mapper.getDestRelSrcMap();

			// 构建筛选条件
			QFilter filters = buildFilter(filters_tag, entityNumber);
			// 构建select字段
			String selectFields = buildSelect(destRelSrcMap);

			// 构建物料相关过滤
			QFilter materialFilters;
			// A non-null set, even an empty one, becomes an "in" filter on the source field mapped
			// to materiel; null only requires that field to be non-null.
			if (materialIds != null) {
				String materialSrc = destRelSrcMap.get("materiel");
				materialFilters = new QFilter(materialSrc, "in", materialIds);
			} else {
				// 不为空
				String materialSrc = destRelSrcMap.get("materiel");
				materialFilters = new QFilter(materialSrc, "is not null", null);
			}

			// 构建过滤条件
			if (filters != null) {
				// The material condition is ANDed into the scheme filter; when buildFilter returns
				// null the material condition is the whole filter.
				filters.and(materialFilters);
			} else {
				filters = materialFilters;
			}

			DataSet dataSet = queryBillData(entityNumber, filters, selectFields);

			// Values are wrapped in quotes so they are added as string constants, for example a
			// billtype id 123 becomes the constant '123' on every row of this source.
			dataSet = dataSet.addFields(new String[] { "'" + billtype + "'", "'" + deliverytype + "'" },
					new String[] { "billtype", "deliverytype" });
			dataSetInputs.add(new DataSetInput(dataSet));
		}

		// Every source DataSet becomes one input of the same job.
		DataSetX dataSetX = session.fromInput(dataSetInputs.toArray(new DataSetInput[0]));

		// 添加发货结果查询相关字段
		Field rundateField = new Field("rundate", DataType.DateType);
		Field deliveryquerysetField = new Field("deliveryqueryset", DataType.LongType);
		// rundate is added empty and deliveryqueryset holds setId, so each row records which
		// scheme produced it.
		dataSetX = dataSetX.addFields(new Field[] { rundateField, deliveryquerysetField },
				new Object[] { null, setId });

		// The output id is the only handle for reading the result back after commit.
		DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());
		String outputId = output.getId();
		dataSetX.output(output);

		// The job runs only on commit, capped at 10 minutes; readDataSet below must come after it.
		try {
			// 10min 超时
			session.commit(10, TimeUnit.MINUTES);
		} catch (Exception e) {
			throw e;
		}
		return session.readDataSet(outputId);
	}

	/**
	 * 按过滤条件查询单据数据
	 */
	private DataSet queryBillData(String entityNumber, QFilter filters, String selectFields) {
		return orm.queryDataSet("DeliveryQueryHelper", entityNumber, selectFields, new QFilter[] { filters });
	}

	/**
	 * 执行发货数据查询
	 */
	public DataSet queryDeliverySet() {
		// 传入null表示没有物料条件
		return queryDeliverySet(null);
	}

	/**
	 * Walks the fixed field set from DeliveryBillConst and writes "source as target" for each,
	 * joined by " , "; with materiel mapped to "material" it yields "material as materiel " and so
	 * on, so every source returns the same column names.
	 */
	private String buildSelect(Map<String, String> destRelSrcMap) {
		Set<String> requiredSet = DeliveryBillConst.selectFieldSet;
		StringBuilder buildSelectprop = new StringBuilder();
		for (String field : requiredSet) {
			if (buildSelectprop.length() > 0) {
				buildSelectprop.append(" , ");
			}
			String sourcefieldflag = destRelSrcMap.get(field);
			buildSelectprop.append(sourcefieldflag).append(" as ").append(field).append(" ");
		}
		return buildSelectprop.toString();
	}

	/**
	 * A blank filter string leaves an empty FilterCondition; otherwise the JSON is parsed into
	 * one. The condition is then compiled against the entity's metadata into a QFilter, with a
	 * UserService attached to the builder.
	 */
	private QFilter buildFilter(String filter, String entityNumber) {

		// 筛选条件处理
		FilterCondition filterCondition = new FilterCondition();
		if (!StringUtils.isBlank(filter)) {
			filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
		}
		filterCondition.setFilter(filter);
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
		FilterBuilder fb = new FilterBuilder(mainType, filterCondition);
		// 声明 userService
		UserService userService = new UserService();
		// 将 userService 设置到 fb 中
		fb.setUserService(userService);
		fb.buildFilter(false);
		return fb.getQFilter();
	}

}
