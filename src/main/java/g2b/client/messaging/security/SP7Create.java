/*
 * Creates a PKCS#7 message from an input file and writes it to an output file. Each call builds a
 * fresh Secu context from the configuration path given to the constructor. Any failure is rethrown
 * with a prefixed message.
 */
package g2b.client.messaging.security;

import secu.lib.P7SignAndEnvMessage;
import secu.lib.Secu;

public class SP7Create {
	private String secuconfig = "";

	public SP7Create(String secuconf) {
		this.secuconfig = secuconf;
	}

	/**
	 * PKCS메시지 생성
	 */
	public boolean genPkcs(String signDN, String inPath, String outPath)
			throws Exception {
		Secu secu = null;

		try {
			secu = new Secu(secuconfig);

			if (signDN != null)
				signDN = signDN.trim();
			// The DN is trimmed and then passed to P7SignAndEnvMessage.create ending in a newline.
			signDN = signDN + "\n";
			P7SignAndEnvMessage p7m = new P7SignAndEnvMessage(secu);
			return p7m.create(1, 0, signDN, inPath, outPath, true);
		} catch (Exception ex) {
			throw new Exception("PKCS 7 처리오류" + ex.getMessage());
		} finally {
			secu = null;
		}
	}

}
