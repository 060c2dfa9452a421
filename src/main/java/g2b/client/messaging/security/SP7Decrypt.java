/*
 * Verifies a PKCS#7 message file and writes its content to an output path. Each call builds a new
 * Secu context from the configuration path held since construction. The library's boolean result
 * is returned, and exceptions are rethrown with a prefixed message.
 */
package g2b.client.messaging.security;

import secu.lib.P7SignAndEnvMessage;
import secu.lib.Secu;

public class SP7Decrypt {
	private String secuconfig = "";

	public SP7Decrypt(String secuconf) {

		this.secuconfig = secuconf;
	}

	/**
	 * PKCS메시지 검증
	 */
	public boolean vrfPkcs(String inPath, String outPath) throws Exception {
		Secu secu = null;
		try {
			secu = new Secu(secuconfig);
			P7SignAndEnvMessage p7m = new P7SignAndEnvMessage(secu);
			return p7m.verify(1, 1, inPath, outPath, true);
		} catch (Exception ex) {
			throw new Exception(" PKCS7 처리오류" + ex.getMessage());
		} finally {
			secu = null;
		}
	}

}
