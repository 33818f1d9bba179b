/*
 * Carries one sales invoice as a transaction; the invoice is fixed at construction and read back
 * through its getter.
 */
package de.mibetix.pos.db.replication;

import net.mibetix.pos.beans.VRSalesInv;
import net.taldatec.transaction.Transaction;

/**
 * Tells the followers that a sales invoice was stored.
 */
public class RepStoreVRSalesInv extends Transaction {

    private static final long serialVersionUID = 1L;

    private VRSalesInv vrSalesInv;

    public RepStoreVRSalesInv(VRSalesInv vrSalesInv) {
        this.vrSalesInv = vrSalesInv;
    }

    public VRSalesInv getVrSalesInv() {
        return (this.vrSalesInv);
    }
}
