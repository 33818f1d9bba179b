package de.mibetix.pos.cache;

import java.io.IOException;

import de.mibetix.catalog.Catalog;
import net.taldatec.transaction.Cache;

/**
 * The cache of the POS service; its catalog (the POS schema, from /pos_db.sql) is not sent along.
 */
public class PosCache extends Cache {

    private static final long serialVersionUID = 1L;

    /**
     * transient: after deserialization this is null, and getCatalog() reads the resource again.
     */
    private transient Catalog catalog;

    /**
     * synchronized, so concurrent callers parse the resource only once. A missing resource becomes
     * an IllegalStateException.
     */
    public synchronized Catalog getCatalog() {
        if (this.catalog == null) {
            try {
                this.catalog = Catalog.fromResource("/pos_db.sql");
            }
            catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return (this.catalog);
    }
}
