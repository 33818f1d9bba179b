/*
 * Supplies the CRS session string through its single method.
 */
package de.mibetix.pos.interfaces;

public interface ICRSSessionProvider {

    String getCRSSession();
}
