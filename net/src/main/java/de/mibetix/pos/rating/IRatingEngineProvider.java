/*
 * Contract for anything that can hand out a PosRatingEngine.
 */
package de.mibetix.pos.rating;

public interface IRatingEngineProvider {

	public PosRatingEngine getRatingEngine();
}
