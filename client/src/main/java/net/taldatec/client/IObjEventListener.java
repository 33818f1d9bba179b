/*
 * Receives object stream events and first says whether it wants each one.
 */
package net.taldatec.client;

public interface IObjEventListener {

	public boolean hasInterestIn(ObjEvent e);

	public void processObjEvent(ObjEvent e);
}
