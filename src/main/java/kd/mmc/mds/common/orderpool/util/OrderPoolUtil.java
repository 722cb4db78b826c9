/*
 * Supports an order pool screen. It queries order pool rows into a server-side cached data set,
 * pages rows from that cache into an entry grid, and closes the cache by its id. The cache id
 * returned by bulidDataSetCache is the handle that loadDataByCache and colseDataSetCache take, so
 * a cache must be built before it is paged and closed when it is no longer needed. Other helpers
 * map each organization and material pair to one base data id, format and parse dates, turn row
 * values into strings, load one order pool record for a grid row, and resolve the authorization
 * scheme code for an organization field.
 */
package kd.mmc.mds.common.orderpool.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class OrderPoolUtil {
	private static final Log logger = LogFactory.getLog(OrderPoolUtil.class);
	/**
	 * Separator between the organization id and the material id in the keys returned by
	 * getMftInfoData and getBaseData, so organization 100 and material 200 give "100&&200".
	 */
	private static final String _SPLIT_ = "&&";
	private static final String ID ="id";

	
	public static void colseDataSetCache(String dataSetCacheId) {
		// Looks the cache up by the id from bulidDataSetCache and closes it. After this the id can
		// no longer be paged by loadDataByCache.
		CachedDataSet cacheDataSet = Algo.getCacheDataSet(dataSetCacheId);
		cacheDataSet.close();
	}
	
	 /**订单池数据，缓存
     * @param filterInfo
     * @return 缓存id
     */
	public static String bulidDataSetCache(QFilter filterInfo) {

		// The start time only feeds the duration log line below.
		long startTime = System.currentTimeMillis();
		String algoKey = "kd.mmc.mds.common.orderpool.util.OrderPoolUtil";
		// 订单池数据集
		try (
				DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "mds_orderpooldata", getSelectFields(),
						new QFilter[] { filterInfo }, null, 350000);

		) {
			// The query uses the fields from getSelectFields and returns at most 350000 rows. The
			// cache is built from the data set inside the try block, and its id is what later
			// calls use.
			CacheHint hint = new CacheHint();
			// The timeout is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
			hint.setTimeout(24 * 60 * 60 * 1000L);
			// 调用cache方法
			CachedDataSet cache = dataSet.cache(hint);
			long endTime = System.currentTimeMillis();
			logger.info("订单池数据查询dataset耗时:" + (endTime - startTime) + "ms");
			// The caller must keep this id to page the rows and to close the cache later.
			return cache.getCacheId();
		}
	}
	
	
	/**根据单个组织id查物料对应的基础资料信息
	 * @param materialIds  参与查询的物料
	 * @param orgId  参与查询的组织
	 * @param selectFields  查询字段，第一个为基础资料id，第二个为物料
	 * @param entityNumber   基础资料实体编码
	 * @param qFilter 补充过滤条件 
	 * @return key组织&&物料id ,value基础资料id ,先取当前组织createorg下的,再取有值的使用
	 */
	public static Map<String, Long> getMftInfoData(List<Long> materialIds,Long  orgId ,String selectFields,String entityNumber,QFilter qFilter) {
		// Wraps the single organization in a list, so this overload shares the list logic and the
		// key format of the list version.
		List<Long> orgIds = new ArrayList<>(1);
		orgIds.add(orgId);
		return getMftInfoData(materialIds, orgIds, selectFields, entityNumber, qFilter);
	}
	
	/**根据组织id查物料对应的基础资料信息
	 * @param materialIds
	 * @param orgIds
	 * @param selectFields
	 * @param entityNumber
	 * @param qFilter 补充过滤条件
	 * @return key组织&&物料id ,value基础资料id ,先取当前组织createorg下的,再取有值的使用
	 */
	public static Map<String, Long> getMftInfoData(List<Long> materialIds,List<Long> orgIds,String selectFields,String entityNumber,QFilter qFilter) {
		Map<String, Long> basedatas=new  HashMap<>(materialIds.size());
		// Matches base data on masterid, whereas getBaseData matches on the material field.
		QFilter qFilterMater= new QFilter("masterid", "in",
				materialIds);
		// Only rows with status C and enable 1 that the base data filter allows for the given
		// organizations are read, and all the filters must hold together.
		QFilter qFilterStatus= new QFilter("status", "=", "C");
		QFilter qFilterEnable= new QFilter("enable", "=", "1");
		QFilter qFilterOrg=BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgIds, true);
		// createorg is added so that each row carries its creating organization. The caller's
		// fields must list the base data id first and the material second, because the rows are
		// read by position below.
		selectFields=selectFields+",createorg";

		List<QFilter> qFilters= new ArrayList<>();
		qFilters.add(qFilterMater);
		qFilters.add(qFilterStatus);
		qFilters.add(qFilterEnable);
		qFilters.add(qFilterOrg);
		if(qFilter!=null) {
			qFilters.add(qFilter);
		}
		//key物料 value组织下最小的基础资料
		Map<Long,Map<Long,Long>> materialCreateOrgBaseDatas= new HashMap<>();
		try (
				DataSet dataset = QueryServiceHelper.queryDataSet(OrderPoolUtil.class.getName(), entityNumber,selectFields,
						qFilters.toArray(new QFilter[0]) ,null);
				)
	    {
			while(dataset.hasNext()) {
				Row row = dataset.next();
				Long id = row.getLong(0);
				Long createorgid = row.getLong("createorg");
				Long  materialId = row.getLong(1);
				// For each material, this keeps the smallest id seen for each creating
				// organization. For example, rows with ids 9 and then 5 for the same material and
				// organization leave 5.
				Map<Long, Long> baseData =  materialCreateOrgBaseDatas.computeIfAbsent(materialId, k->new HashMap<>(16));
				Long baseDataId = baseData.get(createorgid);
				if(baseDataId == null) {
					baseData.put(createorgid, id);
				}else {
					if(id<=baseDataId) {
						baseData.put(createorgid, id);
					}else {
						baseData.put(createorgid, baseDataId);
					}
				}
			}
	    }
		// For each material and each requested organization, the id created by that organization
		// is used. If it is missing or 0, the first non-zero id among the material's other
		// creating organizations is used, in HashMap iteration order, so the code does not fix
		// which one is picked when there are several. If there is none, null is stored. Materials
		// with no matching rows get no keys at all.
		for(Map.Entry<Long, Map<Long,Long>> materialCreateOrgBaseData: materialCreateOrgBaseDatas.entrySet()) {
			Long  materialId  =  materialCreateOrgBaseData.getKey();
			Map<Long,Long> createOrgBaseData   =  materialCreateOrgBaseData.getValue();
			for(Long orgId:orgIds) {
				Long baseDataId =  createOrgBaseData.get(orgId);
				if(baseDataId == null || baseDataId==0L) {
					for(Long id:createOrgBaseData.values()) {
						if(id != null && id !=0L) {
							baseDataId = id;
							break;
						}
					}
				}
				basedatas.put(orgId+_SPLIT_+materialId, baseDataId);
			}
			
		}

		return basedatas;
	}
	
	/**根据组织id查物料对应的基础资料信息
	 * @param materialIds  参与查询的物料
	 * @param orgIds  参与查询的组织
	 * @param selectFields 查询字段，第一个为基础资料id，第二个为物料
	 * @param entityNumber   基础资料实体编码
	 * @param qFilter 补充过滤条件 
	 * @return key组织&&物料id ,value基础资料id ,先取当前组织createorg下的,再取有值的使用
	 */
	public static Map<String, Long> getBaseData(List<Long> materialIds,List<Long> orgIds, String selectFields,String entityNumber,QFilter qFilter) {
		Map<String, Long> basedatas=new  HashMap<>(materialIds.size());
		// Same steps as getMftInfoData, except that rows match on the material field rather than
		// masterid, so the entity must have a material field.
		QFilter qFilterMater= new QFilter("material", "in",
				materialIds);
		QFilter qFilterStatus= new QFilter("status", "=", "C");
		QFilter qFilterEnable= new QFilter("enable", "=", "1");
		QFilter qFilterOrg=BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgIds, true);
		selectFields=selectFields+",createorg";

		List<QFilter> qFilters= new ArrayList<>();
		qFilters.add(qFilterMater);
		qFilters.add(qFilterStatus);
		qFilters.add(qFilterEnable);
		qFilters.add(qFilterOrg);
		if(qFilter!=null) {
			qFilters.add(qFilter);
		}
		//key物料 value组织下最小的基础资料
		Map<Long,Map<Long,Long>> materialCreateOrgBaseDatas= new HashMap<>();
		try (
				DataSet dataset = QueryServiceHelper.queryDataSet(OrderPoolUtil.class.getName(), entityNumber,selectFields,
						qFilters.toArray(new QFilter[0]) ,null);
				)
	    {
			while(dataset.hasNext()) {
				Row row = dataset.next();
				Long id = row.getLong(0);
				Long createorgid = row.getLong("createorg");
				Long  materialId = row.getLong(1);
				Map<Long, Long> baseData =  materialCreateOrgBaseDatas.computeIfAbsent(materialId, k->new HashMap<>(16));
				Long baseDataId = baseData.get(createorgid);
				if(baseDataId == null) {
					baseData.put(createorgid, id);
				}else {
					if(id<=baseDataId) {
						baseData.put(createorgid, id);
					}else {
						baseData.put(createorgid, baseDataId);
					}
				}
			}
	    }
		for(Map.Entry<Long, Map<Long,Long>> materialCreateOrgBaseData: materialCreateOrgBaseDatas.entrySet()) {
			Long  materialId  =  materialCreateOrgBaseData.getKey();
			Map<Long,Long> createOrgBaseData   =  materialCreateOrgBaseData.getValue();
			for(Long orgId:orgIds) {
				Long baseDataId =  createOrgBaseData.get(orgId);
				if(baseDataId == null || baseDataId==0L) {
					for(Long id:createOrgBaseData.values()) {
						if(id != null && id !=0L) {
							baseDataId = id;
							break;
						}
					}
				}
				basedatas.put(orgId+_SPLIT_+materialId, baseDataId);
			}
			
		}

		return basedatas;
	}
	
	
	/**根据单个组织id查物料对应的基础资料信息
	 * @param materialIds  参与查询的物料
	 * @param orgId  参与查询的组织
	 * @param selectFields 查询字段，第一个为基础资料id，第二个为物料
	 * @param entityNumber   基础资料实体编码
	 * @param qFilter 补充过滤条件 
	 * @return key组织&&物料id ,value基础资料id ,先取当前组织createorg下的,再取有值的使用
	 */
	public static Map<String, Long> getBaseData(List<Long> materialIds,Long  orgId, String selectFields,String entityNumber,QFilter qFilter) {
		// Wraps the single organization in a list and delegates to the list overload, which builds
		// the keys.
		List<Long> orgIds = new ArrayList<>(1);
		orgIds.add(orgId);
		return getBaseData(materialIds, orgIds, selectFields, entityNumber, qFilter);
	}
	
	
	/**取集合中最小的值，集合为空时返回null
	 * @param baseDataIds
	 * @return 最小的id
	 */
	public static Long getDataByIdMin(Set<Long>  baseDataIds) {
		Long basedataId=null;
		// A null or empty set gives null.
		if(baseDataIds != null && baseDataIds.size()>0) {
			// A TreeSet orders the ids by natural Long order, so first() is the smallest. For
			// example, {7, 3, 9} gives 3.
			TreeSet<Long> ts = new TreeSet<Long>(baseDataIds);
			ts.comparator();
			basedataId = ts.first();
		}
		return basedataId;
	}

    /**获取组装字段
     * @return 以逗号分隔的查询字段
     */
    public static  String getSelectFields(){
        // These fields become the columns of the cached data set. loadDataByCache reads columns by
        // name, so it can only read a column that is listed here.
        StringBuilder fields = new StringBuilder();
       
        fields.append(ID).append(',');
        fields.append("salorg").append(',');
        fields.append("operator").append(',');
        fields.append("customer").append(',');
        fields.append("salbillid").append(',');
        fields.append("salbillno").append(',');
        fields.append("salbillseq").append(',');
        fields.append("salbillentryid").append(',');
        fields.append("billtype").append(',');
        fields.append("billstatus").append(',');
        fields.append("material").append(',');
        fields.append("configuredcode").append(',');
        fields.append("baseunit").append(',');
        fields.append("reqqty").append(',');
        fields.append("deliverydate").append(',');
        fields.append("tracknumber").append(',');
        fields.append("closestatus").append(',');
        fields.append("rowclosestatus").append(',');	
        fields.append("proorg").append(',');
        fields.append("prearrangedstatus").append(',');
        fields.append("preorder").append(',');
        fields.append("scheduledprostatus").append(',');
        fields.append("scheduledproqty").append(',');
        fields.append("plannedonlinedate").append(',');
        fields.append("plannedenddate").append(',');
        fields.append("invalidstatus");     
        return fields.toString();
    }

    /**装载分录缓存数据
     * @param cacheId：缓冲区id
     * @param vs：分录表值
     * @param rowNumber：分录表行号
     * @param pageNum：当前页号
     * @param pageSize：页面大小
     * @return：数据总量
     */
    public static int loadDataByCache(String cacheId, TableValueSetter vs  , int rowNumber, int pageNum, int pageSize) {
        int  count = 0 ;

        CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);

        count = cacheDataSet.getRowCount();
        // pageNum is 1-based. A page number of 0, or an empty cache, returns 0 without writing any
        // grid rows.
        if(count == 0 || pageNum == 0) {
        	return 0;
        }

        // For example, page 3 with size 20 starts at row index 40 and reads up to 20 rows. The
        // last page may be shorter.
        int fromIndex = (pageNum-1)*pageSize;
        List<Row> pageRows = cacheDataSet.getList(fromIndex,pageSize);

        //给分录赋值
        for (Row dataRow:pageRows) {
            // rowNumber is the first grid row to write, and each cache row fills the next grid
            // row. The grid fields must use the same names as the cache columns.
            vs.set("salbillno",dataRow.getString("salbillno"),rowNumber);
            vs.set("id",dataRow.getLong("id"),rowNumber);
            vs.set("salbillseq",dataRow.getString("salbillseq"),rowNumber);
            vs.set("material",dataRow.getLong("material"),rowNumber);
            vs.set("configuredcode",dataRow.getLong("configuredcode"),rowNumber);
            vs.set("billtype",dataRow.getLong("billtype"),rowNumber);
            vs.set("baseunit",dataRow.getLong("baseunit"),rowNumber);
            vs.set("reqqty",dataRow.getBigDecimal("reqqty"),rowNumber);
            vs.set("deliverydate",dataRow.getDate("deliverydate"),rowNumber);
           vs.set("tracknumber",dataRow.getLong("tracknumber"),rowNumber);
           vs.set("prearrangedstatus",dataRow.getString("prearrangedstatus"),rowNumber);
            vs.set("scheduledprostatus",dataRow.getString("scheduledprostatus"),rowNumber);
            vs.set("invalidstatus",dataRow.getString("invalidstatus"),rowNumber);
            vs.set("scheduledproqty",dataRow.getString("scheduledproqty"),rowNumber);
           vs.set("plannedonlinedate",dataRow.getDate("plannedonlinedate"),rowNumber);
           vs.set("plannedenddate",dataRow.getDate("plannedenddate"),rowNumber);

            
            rowNumber++;
        }

        // Returns the row count of the whole cache rather than the number of rows written, so the
        // caller can work out how many pages there are.
        return count;
    }



    /**
     * 显示日期结果
     * @param date
     * @param formStr 日期格式
     * @return 按格式截取后的日期，失败时为null
     */
    public static Date getFormDate(Date date,String formStr) {

        // A new SimpleDateFormat is created on each call because instances of it are not
        // thread-safe. An invalid pattern throws here, outside the try block.
        SimpleDateFormat sim = new SimpleDateFormat(formStr);
        Date formDate = null;
        try {
            String forms = sim.format(date);
            // Formatting and then parsing drops every part that the pattern leaves out. For
            // example, with "yyyy-MM-dd" a time of 14:30 becomes midnight of the same day.
            formDate = sim.parse(forms);

        } catch(Exception e) {
            // Any failure, such as a null date, is only logged, and the method returns null.
            logger.info(e.getMessage());
        }
        return formDate;
    }
    
    /**
     * 字符串转换为显示日期结果
     * @param dateStr
     * @param formStr 日期格式
     * @return 解析后的日期，失败时为null
     */
    public static Date getFormDate(String dateStr,String formStr) {

        SimpleDateFormat sim = new SimpleDateFormat(formStr);
        Date formDate = null;
        try {
            // A string that cannot be parsed with the pattern is logged, and the method returns
            // null.
            formDate = sim.parse(dateStr);

        } catch(Exception e) {
            logger.info(e.getMessage());
        }
        return formDate;
    }
    
    /**
     * 日期格式化
     * 格式化成yyyy-MM-dd HH:mm:ss
     * @param date
     * @return 格式化后的字符串，date为null时为空串
     */
    public static String getLongDateStr(Date date) {
        String format="";
        // A null date gives an empty string instead of an exception.
        if(date!=null){
            SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format = sim.format(date);
        }
        return format;
    }
    
    /**
     * 日期格式化
     * 格式化成yyyy-MM-dd
     * @param date
     * @return 格式化后的字符串，date为null时为空串
     */
    public static String getShortDateStr(Date date) {
        String format="";
        // A null date gives an empty string. Otherwise only the year, month and day are kept.
        if(date!=null){
            SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd");
            format = sim.format(date);
        }
        return format;
    }
    
    
    /**获取单据信息
	 * @param model
	 * @param rowIndex
	 * @param fields
	 * @return 订单池数据
	 */
	public static DynamicObject loadSingelBillData(IDataModel model, int rowIndex, String fields) {
		// Reads the id column of the given grid row and casts it to long, so the cell must hold a
		// non-null Long. Only the listed fields of mds_orderpooldata are loaded.
		long billId = (long)model.getValue("id", rowIndex);
		return BusinessDataServiceHelper.loadSingle(billId, "mds_orderpooldata", fields);
	}

	 /**得到Row中字段的字符串值
     * @param row
     * @param field
     * @return 字段值的字符串形式，无值时为空串
     */
    public static String getFieldString(Row row, String field) {
        String value="";
        // Only String, BigDecimal, Long and Integer values are converted. A null value or any
        // other type gives an empty string.
        if(row.get(field)!=null && row.get(field) instanceof String) {
            value= row.getString(field);
        }else if(row.get(field)!=null && row.get(field) instanceof BigDecimal){
            // Trailing zeros are stripped, and toPlainString avoids exponent form. For example,
            // 12.500 becomes "12.5" and 1E+2 becomes "100".
            value = row.getBigDecimal(field).stripTrailingZeros().toPlainString();
        }else if (row.get(field)!=null && row.get(field) instanceof Long) {
            value = String.valueOf(row.getLong(field));
        }else if (row.get(field)!=null && row.get(field) instanceof Integer) {
            value = String.valueOf(row.getInteger(field));
        }
        return value;
    }
    
    /**获取业务单元对应的字段授权方案的编码字段值.
     * @param dataEntityType
     * @param orgFieldKey 业务单元字段key
     * @return 授权方案的编码字段值
     */
    public static String getPermOrgViewSchemeByOrgField(MainEntityType dataEntityType, String orgFieldKey) {
        // - 取得该业务单元对的默认字段授权方案
        String ORGFUNCID_BIZUNIT = "15";
        OrgProp orgProp = null;
        Object property = dataEntityType.getProperty(orgFieldKey);
        // A missing property, or one that is not an OrgProp, falls back to the default code "15".
        if (property instanceof OrgProp) {
            orgProp = (OrgProp)dataEntityType.getProperty(orgFieldKey);
        }
        if (property == null || orgProp == null) {// property有可能为null
            return ORGFUNCID_BIZUNIT;// 默认返回 ORGFUNCID_BIZUNIT
        } else {// 优先使用组织字段绑定的授权方案
            // The order of precedence is the number of the scheme bound to the organization field,
            // then the field's organization function, then "15".
            OrgViewSchemeProp orgViewScheme = orgProp.getOrgViewScheme();
            if (orgViewScheme != null) {
                String orgFunc = orgViewScheme.getNumber();
                if (StringUtils.isNotEmpty(orgFunc)) {
                    return orgFunc;
                }
            }
            String orgFunc = orgProp.getOrgFunc();
            return StringUtils.isEmpty(orgFunc) ? ORGFUNCID_BIZUNIT : orgFunc;
        }
    }
	
}
