package kd.mmc.mds.common.plandata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/**
 * 历史预测版本数据存储
 */
public class MDSHistoryDataHelper {

    /**
     * Copies the version's plan data, the detail rows of its mds_data (t_mds_fcdatadtlent), into
     * the history entity mds_plandatahis: one row per material and date node, stamped with the
     * time of the copy. The version's own rows stay as they are, and every call adds a new copy.
     * The only caller passes flag true; the copy does not depend on it.
     */
    public static void movePlanData2HisData(Long verid, boolean flag) {
        String selsql = "select b.fmaterialid,b.fdatenode,b.ffcqty from t_mds_fcdata a inner join "
            + " t_mds_fcdatadtlent b on a.fid=b.fid where a.ffcvrnnum=? ";
        Date hisdate = new Date();
        List<Object[]> params = DB.query(DBRoute.of("scm"), selsql, new Object[] {verid}, rs -> {
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(new Object[] {ID.genLongId(), verid, rs.getLong(1), rs.getTimestamp(2), rs.getBigDecimal(3),
                    hisdate});
            }
            return rows;
        });
        if (params.isEmpty()) {
            return;
        }
        String addsql = "insert into t_mds_plandatahis(fid,ffcvrnnum,fmaterialid,fdatenode,ffcqty,fhisdate) "
            + "values(?,?,?,?,?,?) ";
        DB.executeBatch(DBRoute.of("scm"), addsql, params);
    }
}
