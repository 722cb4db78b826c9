package kd.mmc.mds.common.plandata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/**
 * 历史预测版本数据存储
 */
public class MDSHistoryDataHelper {

    /**
     * Copies the version's plan data, its mds_plandata rows, into the history entity
     * mds_plandatahis, each copy under a new id. The plan data stays, since the week roll checks it
     * on every run. The only caller passes flag true; the copy does not read it.
     */
    public static void movePlanData2HisData(Long verid, boolean flag) {
        List<Object[]> params = DB.query(DBRoute.of("scm"), "select fbillno from t_mds_plandata where ffcvrnnum=? ",
            new Object[] {verid}, rs -> {
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(new Object[] {ID.genLongId(), rs.getString(1), verid});
                }
                return rows;
            });
        DB.executeBatch(DBRoute.of("scm"), "insert into t_mds_plandatahis(fid,fbillno,ffcvrnnum) values(?,?,?) ",
            params);
    }
}
