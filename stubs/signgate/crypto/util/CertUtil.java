/*
 * Stand-in for the commercial toolkit class signgate.crypto.util.CertUtil:
 * reads one X.509 certificate given as DER bytes, PEM text or bare Base64 text, and answers its
 * public key, signature algorithm and subject DN, through java.security.cert of the JDK.
 */
package signgate.crypto.util;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

public class CertUtil {

	private X509Certificate cert = null;

	public CertUtil(byte[] data) throws Exception {
		byte[] der = data;
		// DER 은 SEQUENCE(0x30)로 시작한다. 아니면 PEM 이나 Base64 문자열로 본다.
		if (data.length == 0 || data[0] != 0x30) {
			String text = new String(data, "ISO-8859-1").replaceAll("-----[A-Z0-9 ]+-----", "");
			der = Base64.getMimeDecoder().decode(text.replaceAll("[^A-Za-z0-9+/=]", ""));
		}
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
	}

	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	/** 자바 서명알고리즘 이름, 예: SHA256withRSA */
	public String getSigAlgName() {
		return cert.getSigAlgName();
	}

	/** 주체 DN, keytool 의 Owner 와 같은 꼴 (예: CN=G2BCLIENT01, O=G2B Test, C=KR) */
	public String getSubjectDN() {
		return cert.getSubjectX500Principal().toString();
	}

	/** 인증서 객체 (다른 대용품 클래스가 쓴다) */
	public X509Certificate getX509Certificate() {
		return cert;
	}
}
