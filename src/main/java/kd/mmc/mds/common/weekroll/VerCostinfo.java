package kd.mmc.mds.common.weekroll;

import java.math.BigDecimal;

/**
 * What one shipment consumed in one forecast version (for a product family, in one version and
 * material). eid is the cut node's entry id, 0 when the shipment met no node on its own date.
 */
public class VerCostinfo {
    private Long verid;
    private String vertype;
    private Long eid = 0L;
    private BigDecimal qty = BigDecimal.ZERO;
    private Long matid;

    public Long getVerid() {
        return verid;
    }

    public void setVerid(Long verid) {
        this.verid = verid;
    }

    public String getVertype() {
        return vertype;
    }

    public void setVertype(String vertype) {
        this.vertype = vertype;
    }

    public Long getEid() {
        return eid;
    }

    public void setEid(Long eid) {
        this.eid = eid;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public Long getMatid() {
        return matid;
    }

    public void setMatid(Long matid) {
        this.matid = matid;
    }
}
