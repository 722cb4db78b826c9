package kd.mmc.mds.common.plancalc.source.loadhandler;

import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;

/**
 * Loads the source rows of one plan calculation as a distributed data set with the columns id,
 * fmaterialid, fbaseunitid, fdatenode, ffcqty, fprodorg, fprecision, fprecisionaccount.
 */
public interface LoadDataHandler {

    DataSetX loadData(JobSession session);
}
