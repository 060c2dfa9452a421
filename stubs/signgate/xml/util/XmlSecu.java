/*
 * Stand-in for the commercial toolkit class signgate.xml.util.XmlSecu:
 * holds the party's own private key and certificate for the other stand-ins. The security config
 * file (java.util.Properties, e.g. home/conf/secu.conf) names the keystore (KeyStoreFile,
 * KeyStoreType, KeyAlias) and the password file (PasswdFile); relative paths are resolved against
 * CGetRootDir.rootDir. The password file is the one SEncPasswd writes (CipherUtil.envEncrypt
 * applied twice); it is decrypted twice with CipherUtil.envDecrypt. JDK KeyStore only.
 * The constructors never throw: a loading error is kept and thrown by the getters.
 */
package signgate.xml.util;

import g2b.client.common.CGetRootDir;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Properties;

import signgate.crypto.util.CipherUtil;

public class XmlSecu {

	private PrivateKey privateKey = null;
	private X509Certificate certificate = null;
	private String loadError = null;

	private String encTypeEncoding = "EUC-KR";
	private String encEncoding = "EUC-KR";
	private String signEncoding = "EUC-KR";
	private String fileEncoding = "EUC-KR";

	/** 기본 설정파일 (홈의 conf/secu.conf) */
	public XmlSecu() {
		this(CGetRootDir.rootDir + "conf/secu.conf");
	}

	public XmlSecu(String configPath) {
		try {
			load(configPath);
		} catch (Exception e) {
			loadError = "보안설정 읽기 실패 [" + configPath + "] " + e.getMessage();
		}
	}

	private void load(String configPath) throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(configPath);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		String store = resolve(p.getProperty("KeyStoreFile", "keys/sign.p12"));
		String alias = p.getProperty("KeyAlias", "g2bsign").trim();
		String passwdFile = resolve(p.getProperty("PasswdFile", "conf/passwd"));

		String enc = new String(Files.readAllBytes(new File(passwdFile).toPath()), "US-ASCII").trim();
		CipherUtil cu = new CipherUtil();
		char[] pass = null;
		try {
			pass = cu.envDecrypt(cu.envDecrypt(enc)).toCharArray();
		} catch (Exception e) {
			throw new Exception("비밀번호 파일을 풀 수 없습니다 [" + passwdFile + "] (SEncPasswd 를 같은 홈(-Dg2b.root)에서 실행했는지, "
				+ CipherUtil.KEY_FILE + " 가 그때와 같은지 확인) " + e.getMessage());
		}

		KeyStore ks = KeyStore.getInstance(p.getProperty("KeyStoreType", "PKCS12").trim());
		FileInputStream ksIn = new FileInputStream(store);
		try {
			ks.load(ksIn, pass);
		} finally {
			ksIn.close();
		}
		privateKey = (PrivateKey) ks.getKey(alias, pass);
		certificate = (X509Certificate) ks.getCertificate(alias);
		if (privateKey == null || certificate == null) throw new Exception("키저장소에 별칭 " + alias + " 의 키가 없습니다: " + store);
	}

	private static String resolve(String path) {
		path = path.trim();
		return new File(path).isAbsolute() ? path : CGetRootDir.rootDir + path;
	}

	/** 자기 인증서의 DER 바이트. 키는 하나뿐이므로 두 번호(키 번호, 서명0/암호1)와 상관없이 같다. */
	public byte[] getDerCertInfo(int certIndex, int certType) throws Exception {
		return getCertificate().getEncoded();
	}

	public PrivateKey getPrivateKey() throws Exception {
		if (privateKey == null) throw new Exception(loadError);
		return privateKey;
	}

	public X509Certificate getCertificate() throws Exception {
		if (certificate == null) throw new Exception(loadError);
		return certificate;
	}

	/** 읽기 실패 사유, 성공이면 null */
	protected String getLoadError() {
		return loadError;
	}

	public void setEncTypeEncoding(String encoding) {
		encTypeEncoding = encoding;
	}

	public void setEncEncoding(String encoding) {
		encEncoding = encoding;
	}

	public void setSignEncoding(String encoding) {
		signEncoding = encoding;
	}

	public void setFileEncoding(String encoding) {
		fileEncoding = encoding;
	}
}
