/*
 * Describes one uploaded backup file as a transaction: the station it came from, the esafe context
 * by code and name, and the file's code, name and timestamp. All fields except the station start
 * null and are set through their setters.
 */
package de.mibetix.esafe.beans;

import java.util.Date;

import net.taldatec.transaction.Transaction;

/**
 * A backup file of a POS sent to the esafe server (the file content follows the transaction).
 */
public class TPosBackupUpload extends Transaction {

    private static final long serialVersionUID = 1L;

    /**
     * Created here with no setter, so it is never null; callers fill it through getEsafeStation()
     * and the station's own setters.
     */
    private EsafeStation esafeStation = new EsafeStation();
    private String esafeContextCd;
    private String esafeContextNm;
    private String fileCd;
    private String fileName;
    private Date fileTs;

    public EsafeStation getEsafeStation() {
        return (this.esafeStation);
    }

    public String getEsafeContextCd() {
        return (this.esafeContextCd);
    }

    public void setEsafeContextCd(String esafeContextCd) {
        this.esafeContextCd = esafeContextCd;
    }

    public String getEsafeContextNm() {
        return (this.esafeContextNm);
    }

    public void setEsafeContextNm(String esafeContextNm) {
        this.esafeContextNm = esafeContextNm;
    }

    public String getFileCd() {
        return (this.fileCd);
    }

    public void setFileCd(String fileCd) {
        this.fileCd = fileCd;
    }

    public String getFileName() {
        return (this.fileName);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Date getFileTs() {
        return (this.fileTs);
    }

    public void setFileTs(Date fileTs) {
        this.fileTs = fileTs;
    }
}
