// Stand-in of another product's service API (kd.mpscmm.*) for building and testing mmc-mds-common; not that product itself.
package kd.mpscmm.msplan.mservice.service.datasync;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Reads entity rows "from a snapshot"; the stand-in keeps no snapshots, so it reads the live entity. */
public class MMCSnapDataVisitor {
	public DataSet localFastDataVisit(Long snapshotSchemeId, Long hisEntryId, String entityName, String selectFields,
			QFilter[] filters, String orderBys) {
		return QueryServiceHelper.queryDataSet(MMCSnapDataVisitor.class.getName(), entityName, selectFields, filters,
				orderBys);
	}
}
