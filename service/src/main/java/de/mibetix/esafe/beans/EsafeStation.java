/*
 * Holds the four values that name an esafe station, a tenant number and owner, site and station
 * codes, as a plain serializable bean; each stays null until its setter is called.
 * TPosBackupUpload keeps one as the station a backup came from.
 */
package de.mibetix.esafe.beans;

import java.io.Serializable;

/**
 * The esafe station a backup comes from.
 */
public class EsafeStation implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer tenantNo;
    private String ownerCd;
    private String siteCd;
    private String stationCd;

    public Integer getTenantNo() {
        return (this.tenantNo);
    }

    public void setTenantNo(Integer tenantNo) {
        this.tenantNo = tenantNo;
    }

    public String getOwnerCd() {
        return (this.ownerCd);
    }

    public void setOwnerCd(String ownerCd) {
        this.ownerCd = ownerCd;
    }

    public String getSiteCd() {
        return (this.siteCd);
    }

    public void setSiteCd(String siteCd) {
        this.siteCd = siteCd;
    }

    public String getStationCd() {
        return (this.stationCd);
    }

    public void setStationCd(String stationCd) {
        this.stationCd = stationCd;
    }
}
