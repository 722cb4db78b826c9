package kd.mmc.mds.common.weekroll;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

/**
 * One date node of a forecast version, or one shipment. Nodes come from t_mds_fcdatadtlent (eid =
 * fentryid) or T_MDS_RECEIVEDATA (eid = fid, isoldnode true); shipments keep the source bill id as
 * eid. eid 0 marks a node that does not exist yet. Ordered by material, then date.
 */
public class Matinfo implements Comparable<Matinfo> {
    private Long eid = 0L;
    private Long matid;
    private Date ndate;
    private BigDecimal qty = BigDecimal.ZERO;
    private BigDecimal rmqty = BigDecimal.ZERO;
    private Long verid;
    private boolean isoldnode;
    private boolean iscutnode;
    private boolean ismain;

    public Long getEid() {
        return eid;
    }

    public void setEid(Long eid) {
        this.eid = eid;
    }

    public Long getMatid() {
        return matid;
    }

    public void setMatid(Long matid) {
        this.matid = matid;
    }

    public Date getNdate() {
        return ndate;
    }

    public void setNdate(Date ndate) {
        this.ndate = ndate;
    }

    /**
     * The node date as a JDBC value, for the fdatenode column.
     */
    public Timestamp getNdate2() {
        return new Timestamp(ndate.getTime());
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getRmqty() {
        return rmqty;
    }

    public void setRmqty(BigDecimal rmqty) {
        this.rmqty = rmqty;
    }

    public Long getVerid() {
        return verid;
    }

    public void setVerid(Long verid) {
        this.verid = verid;
    }

    public boolean isIsoldnode() {
        return isoldnode;
    }

    public void setIsoldnode(boolean isoldnode) {
        this.isoldnode = isoldnode;
    }

    public boolean isIscutnode() {
        return iscutnode;
    }

    public void setIscutnode(boolean iscutnode) {
        this.iscutnode = iscutnode;
    }

    public boolean isIsmain() {
        return ismain;
    }

    public void setIsmain(boolean ismain) {
        this.ismain = ismain;
    }

    @Override
    public int compareTo(Matinfo o) {
        int res = matid.compareTo(o.matid);
        if (res != 0) {
            return res;
        }
        return ndate.compareTo(o.ndate);
    }
}
