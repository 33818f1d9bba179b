package de.mibetix.pos.rating;

/**
 * The service that runs a PosRatingEngine.
 */
public interface IServletProvider {
}
