/*
 * Supplies an AES key, a signature of given text, and two further strings.
 */
package net.taldatec.transaction;

import java.io.IOException;

public interface ITrustProvider {

	public String getAesKey();

	public String getTrustSignature(String data) throws IOException;

	public String getPosNm();

	public String getAlgSig();
}
