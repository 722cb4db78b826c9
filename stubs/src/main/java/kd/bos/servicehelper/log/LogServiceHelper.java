// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.servicehelper.log;

import java.sql.Timestamp;

import kd.bos.id.ID;
import kd.bos.log.api.AppLogInfo;
import kd.bos.standin.Store;

/** Writes operation log records into the bos_applog table (t_bos_applog). */
public class LogServiceHelper {
	public static void addLog(AppLogInfo info) {
		Store.update("insert into t_bos_applog(fid, fuserid, fbizappid, fbizobjid, forgid, foptime, fclienttype, fclientip,"
				+ " fopname, fopdescription) values (?,?,?,?,?,?,?,?,?,?)", ID.genLongId(), info.getUserID(),
				info.getBizAppID(), info.getBizObjID(), info.getOrgID(),
				info.getOpTime() == null ? null : new Timestamp(info.getOpTime().getTime()), info.getClientType(),
				info.getClientIP(), info.getOpName(), info.getOpDescription());
	}
}
