// Stands in for the trust/signing service: ?cmd=sign&value= answers the JWS (ES256) signature of the value,
// Base64url of R|S, made with a P-256 key pair of its own (generated at start; publicKey() for tests);
// ?cmd=serial answers its certificate serial (trust.cert-serial, hex) as Base64 of the hex string.
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TrustStub extends HttpServlet {

	private static final long serialVersionUID = 1L;
	public static final String ALGORITHM = "SHA256withECDSAinP1363Format";
	private static final KeyPair KEYS;

	static {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
			g.initialize(new ECGenParameterSpec("secp256r1"));
			KEYS = g.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static PublicKey publicKey() {
		return (KEYS.getPublic());
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String cmd = req.getParameter("cmd");
		String answer;
		if ("sign".equals(cmd) && req.getParameter("value") != null) {
			try {
				Signature s = Signature.getInstance(ALGORITHM);
				s.initSign(KEYS.getPrivate());
				s.update(req.getParameter("value").getBytes(StandardCharsets.UTF_8));
				answer = Base64.getUrlEncoder().withoutPadding().encodeToString(s.sign());
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		} else if ("serial".equals(cmd)) {
			answer = Base64.getEncoder().encodeToString(StubServer.setting("trust.cert-serial").getBytes(StandardCharsets.UTF_8));
		} else {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "cmd=sign&value= or cmd=serial");
			return;
		}
		resp.setContentType("text/plain;charset=UTF-8");
		resp.getWriter().print(answer);
	}
}
