/*
 * Static helpers for the platform's form and data layer. They clear dirty and business-changed
 * flags on a DynamicObject, release mutex locks key by key, and write an operation log built from
 * the current RequestContext. They also show field tips, check permissions, load snapshot data,
 * read one key from a configuration record and test strings for emptiness. The methods keep no
 * shared state apart from the class logger; those that need the user or org read them from the
 * per-request RequestContext.
 */
package kd.mmc.mds.common.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.algo.DataSet;
import kd.bos.algo.olap.util.ByteArrayInputStream;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.operate.MutexHelper;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.util.io.ByteArrayOutputStream;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;
import kd.mpscmm.msplan.mservice.service.datasync.MMCSnapDataVisitor;

public class MDSUtils {

    /** 日志对象 */
    private static final Log logger = LogFactory.getLog(MDSUtils.class);

    /**
     * 清除头部（动态对象）上其他数据（所有数据项，引用数据项，隐藏字段等）上的数据变化，保留头部数据。 如果想保留数据项上的数值变化，可以先缓存数值变化，在此接口调用完毕后重新设置数值变化
     * <li>
     * 尤其注意在单据编号reloadNumber接口调用后，进行清除操作，否则没有作用
     *
     * @param headOtherDO
     * @param fieldNameSet
     */
    public static void clearHeadOtherData(DynamicObject headOtherDO, Set<String> fieldNameSet) {
        // A null headOtherDO makes this a no-op. When the object is present, fieldNameSet must be
        // non-null because contains is called on it; names in the set that match no property are
        // ignored.
        if (headOtherDO != null) {
            DataEntityPropertyCollection propCol = headOtherDO.getDynamicObjectType()
                .getProperties();
            // The properties whose names are in the set are gathered from the object's type first,
            // then their flags are reset in a second loop.
            List<IDataEntityProperty> proList = new LinkedList<IDataEntityProperty>();
            for (IDataEntityProperty pro : propCol) {
                if (fieldNameSet.contains(pro.getName())) {
                    proList.add(pro);
                }
            }

            // 清除变化
            for (IDataEntityProperty pro : proList) {
                // Only simple properties have their dirty flag reset; any other kind of property
                // named in the set keeps its state.
                if (pro instanceof ISimpleProperty)
                    headOtherDO.getDataEntityState().setDirty((ISimpleProperty)pro, false);
            }
        }
    }

    /**
     * 锁释放
     *
     * @param entityID
     * @param op
     * @param pkList 主键列表
     * @return true 释放成功，false 释放失败 或者 参数错误
     */
    public static boolean releaseMutex(String entityID, String op, List pkList) {
        // 字符串参数校验
        if (StringUtils.isEmpty(entityID)) {
            // An empty entity id or operation returns false and releases nothing; a null or empty
            // key list returns true because there is nothing to release.
            return false;
        }

        if (StringUtils.isEmpty(op)) {
            return false;
        }

        // 对象参数校验
        if (pkList == null) {
            return true;
        }

        int pkListSize = pkList.size();
        if (pkListSize <= 0) {
            return true;
        }

        // Keys are released in list order, and null or empty keys are skipped. The first refused
        // release returns false at once, so earlier keys are already released and later ones are
        // untouched: for ["1","2","3"] with "2" refused, "1" is released, "3" is not tried, and
        // the result is false.
        for (int index = 0; index < pkListSize; index++) {
            Object pkObj = pkList.get(index);
            String pk = (pkObj == null) ? null : pkObj.toString();

            if (StringUtils.isEmpty(pk)) {
                continue;
            }

            boolean releaseResult = MutexHelper.release(entityID, op, pk);
            if (!releaseResult) {
                return false;
            }
        }

        return true;

    }

    /**
     * 判断列表是否为空，如果为null 也返回true
     *
     * @param list
     * @return
     */
    public static boolean isEmptyList(List list) {
        if (list == null) {
            return true;
        }

        return list.size() == 0;
    }

    /**
     * 设置业务变化
     *
     * @param doDE
     * @param propName
     * @param bChange
     */
    public static void setBizChanged(DynamicObject doDE, String propName, boolean bChange) {
        // A missing object, name, entity state, type or property, or a negative ordinal, makes
        // this a silent no-op.
        if (doDE == null || StringUtils.isEmpty(propName)) {
            return;
        }
        DataEntityState entityState = doDE.getDataEntityState();
        if (entityState == null) {
            return;
        }
        DynamicObjectType objectType = doDE.getDynamicObjectType();
        if (objectType == null) {
            return;
        }

        DynamicProperty prop = objectType.getProperty(propName);
        if (prop == null) {
            return;
        }

        int propOrdinal = prop.getOrdinal();
        if (propOrdinal < 0) {
            return;
        }
        // The business-changed flag is stored by property ordinal on the entity state.
        entityState.setBizChanged(propOrdinal, bChange);

        // For a base data property the linked reference-id property gets the same flag. Its
        // ordinal must be strictly greater than zero, whereas the main property also accepts
        // ordinal zero.
        BasedataProp basedataProp = (prop instanceof BasedataProp) ? (BasedataProp)prop : null;
        if (basedataProp != null) {
            IDataEntityProperty refIDProp = basedataProp.getRefIdProp();
            if (refIDProp != null) {
                int refIDPropOrdinal = refIDProp.getOrdinal();
                if (refIDPropOrdinal > 0) {
                    entityState.setBizChanged(refIDPropOrdinal, bChange);
                }
            }
        }
    }

    /**
     * 写操作日志
     *
     * @param bizAppID
     * @param bizObjID 实体业务标识
     * @param operationName
     * @param operationDes
     * @return
     */
    @Deprecated
    public static boolean writeOperationLog(String bizAppID, String bizObjID, String operationName,
        String operationDes) {
        // Returns false without logging when the app id, object id or operation name is empty,
        // when there is no request context, when the user id is empty, or when the org id is null
        // or negative. It returns true only after the log has been handed to LogServiceHelper;
        // operationDes may be empty.
        if (StringUtils.isEmpty(bizAppID) || StringUtils.isEmpty(bizObjID)
            || StringUtils.isEmpty(operationName)) {
            return false;
        }

        RequestContext rc = RequestContext.get();
        if (rc == null) {
            return false;
        }

        AppLogInfo ali = new AppLogInfo();
        String userID = rc.getUserId();
        Long orgID = rc.getOrgId();
        if (StringUtils.isEmpty(userID)) {
            return false;
        }

        if (orgID == null || orgID < 0) {
            return false;
        }

        // 设置数据信息
        ali.setUserID(Long.valueOf(userID));
        AppInfo ai = AppMetadataCache.getAppInfo(bizAppID);
        // An app id unknown to AppMetadataCache is logged with a single-space app id rather than
        // failing.
        String appInfoID = (ai == null) ? " " : ai.getId();
        ali.setBizAppID(appInfoID);
        ali.setBizObjID(bizObjID);
        ali.setOrgID(orgID);
        // The operation time is the server's current time when the log entry is built.
        ali.setOpTime(new Timestamp(System.currentTimeMillis()));
        ali.setClientType(rc.getClient());
        ali.setClientIP(rc.getLoginIP());
        ali.setOpName(operationName);
        ali.setOpDescription(operationDes);

        LogServiceHelper.addLog(ali);

        return true;
    }

    public static void filedTip(IFormView formView, String field, String tip) {
        // An empty field key shows nothing. formView must be non-null whenever a key is given.
        if (field == null || StringUtils.isEmpty(field)) {
            return;
        }

        FieldTip fieldTip = new FieldTip();
        fieldTip.setFieldKey(field);

        // A null or empty tip sends a tip marked as success with no text; otherwise the tip text
        // is sent.
        if (tip == null || StringUtils.isEmpty(tip)) {
            fieldTip.setSuccess(true);
        } else {
            fieldTip.setTip(tip);
        }

        formView.showFieldTip(fieldTip);
    }
    
    public static <T> Map deepClone(Map obj){  
        // Puts every entry of obj into a new HashMap; obj must be non-null.
        Map clonedObj = new HashMap();  
        clonedObj.putAll(obj);  
        return clonedObj;  
    }  
    
    @SuppressWarnings("unchecked")
    public static <T> Stack deepClone(Stack<T> obj) {  
        T clonedObj = null;  
        ByteArrayOutputStream baos = null;  
        ObjectOutputStream oos = null;  
        ByteArrayInputStream bais = null;  
        ObjectInputStream ois = null;  
        try {  
            baos = new ByteArrayOutputStream();  
            oos = new ObjectOutputStream(baos);  
            oos.writeObject(obj);  
            bais = new ByteArrayInputStream(baos.toByteArray());  
            ois = new ObjectInputStream(bais);  
            clonedObj = (T) ois.readObject();  
        } catch (Exception e) {  
            MDSUtils.logger.warn(e);  
        } finally {  
            // Each stream is closed in its own try, so a failed close is logged and does not stop
            // the remaining streams from closing.
            if (baos != null) {  
                try {  
                    baos.close();  
                } catch (IOException e) {  
                	MDSUtils.logger.warn(e);  
                }  
            }  
            if (oos != null) {  
                try {  
                    oos.close();  
                } catch (IOException e) {  
                	MDSUtils.logger.warn(e);  
                }  
            }  
            if (bais != null) {  
                try {  
                    bais.close();  
                } catch (IOException e) {  
                	MDSUtils.logger.warn(e);  
                }  
            }  
            if (ois != null) {  
                try {  
                    ois.close();  
                } catch (IOException e) {  
                	MDSUtils.logger.warn(e);  
                }  
            }  
        }  
        return (Stack) clonedObj;  
    }  
    
    
    /**
     * 检查权限
     * @param appid
     * @param formId
     * @param permissionItemId
     * @return
     */
    public static boolean checkPermission(String appid, String formId, String permissionItemId) {
    	// Requires a request context whose user id is numeric. The check uses the context's org,
    	// and only a service result of exactly 1 counts as granted.
    	long userId = Long.parseLong(RequestContext.get().getUserId());
        int result = PermissionServiceHelper.checkPermission(userId, RequestContext.get().getOrgId(), appid, formId, permissionItemId);
        return result == 1;
    }
    
    public static DataSet loadCacheDatas(Long snapshotschemeid, Long hisEntryId,String etStr,String selectFields,QFilter[] filters,String orderBys) {
    	// A null or zero scheme id returns null instead of a DataSet, so callers must check the
    	// result. Otherwise the query is delegated to MMCSnapDataVisitor.localFastDataVisit.
    	if(snapshotschemeid == null || snapshotschemeid == 0)
    		return null;
    	MMCSnapDataVisitor visitor = new MMCSnapDataVisitor();
    	return visitor.localFastDataVisit(snapshotschemeid, hisEntryId, etStr, selectFields, filters, orderBys);
    }
    
    /**
     * Same as the six-argument overload, but with no history entry id and no ordering.
     */
    public static DataSet loadCacheDatas(Long snapshotschemeid,String etStr,String selectFields,QFilter[] filters) {
    	if(snapshotschemeid == null || snapshotschemeid == 0)
    		return null;
    	MMCSnapDataVisitor visitor = new MMCSnapDataVisitor();
    	return visitor.localFastDataVisit(snapshotschemeid, null, etStr, selectFields, filters, null);
    }
    
    public static String getMdsSysConfig(String configkey,String defvalue) {
    	// Queries the entry rows of one fixed mds_sysconfig record; each returned row holds one
    	// key and its value.
    	QFilter qfilter = new QFilter("id","=",1286763671371907072L);
    	DynamicObjectCollection entrys = QueryServiceHelper.query("mds_sysconfig", "entryentity.key,entryentity.value", new QFilter[]{qfilter});
    	if(entrys != null) {
    		for(DynamicObject dObject : entrys) {
    			// Keys are compared ignoring case, and the first matching row wins; configkey must
    			// be non-null. When no row matches, or the query returns null, defvalue is
    			// returned.
    			if(configkey.equalsIgnoreCase(dObject.getString("entryentity.key"))) {
    				return dObject.getString("entryentity.value");
        		}
    		}
    	}
    	return defvalue;
    }
    
    
	/** 
	 * 字符串非空判断
	 * @param string
	 * @return
	 */
    public static boolean isNotEmpty(final CharSequence string) {
        return string != null && string.length() > 0;
    }
    
    /**
     * 字符串为空判断
     * @param string
     * @return
     */
    public  static boolean isEmpty(final CharSequence string) {
        return string == null || string.length() == 0;
    }
    
    
    /**
     * 字符串不为空判断
     * 
     * @param string 字符串
     * @return 不为空，返回true，为空，返回false
     */
    
    public static boolean isNotBlank(final CharSequence string) {
        // Null, an empty string and a string made only of characters at or below the space all
        // count as blank. For example, "  a" is not blank, while "\t\n" is blank.
        return string != null && ! containsOnlyWhitespaces(string);
    }
    
    
    /**
     * 是否仅包含空白字符
     * @param string 字符串
     * @return
     */
    public static boolean containsOnlyWhitespaces(final CharSequence string) {
        // string must be non-null; an empty string returns true because the loop never runs.
        final int size = string.length();
        for (int i = 0; i < size; i++) {
            final char c = string.charAt(i);
            //大于空格都是真实字符串
            if (!isWhitespace(c)) {
                return false;
            }
        }
        return true;
    }
    
    
    /**
     * 是否空格判断
     * @param c
     * @return
     */
    public static boolean isWhitespace(final char c) {
        // Any char with a code up to 0x20 counts, including control characters such as tab and
        // newline; Unicode spaces above that, such as the no-break space, do not.
        return c <= ' ';
    }
    
    
    public static String getMetaDataFieldType(DynamicProperty edityProp) {
    	// Delegates to BillFieldEntityHelper and adds no logic.
    	return BillFieldEntityHelper.getMetaDataFieldType(edityProp);
    }
    
}
