/*
 * Stand-in for the commercial toolkit class signgate.xml.util.XmlEncryption:
 * XML encryption through Apache Santuario (org.apache.xml.security.encryption.XMLCipher, with its
 * DocumentSerializer and the JDK parser, see XmlUtil.useJdkParser).
 * encFile encrypts every Element (or its Content) that the XPath selects, with a fresh AES-256-GCM
 * key carried in an EncryptedKey for the recipient certificate given as PEM text (key transport
 * as set by xmlEncAlgo, RSA 1.5 by default). decG2BFile decrypts every EncryptedData with the own
 * private key from XmlSecu and, when the decrypted document carries an XML signature, also
 * verifies it.
 */
package signgate.xml.util;

import java.security.PrivateKey;
import java.util.ArrayList;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.xml.security.encryption.DocumentSerializer;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.utils.EncryptionConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import signgate.crypto.util.CertUtil;

public class XmlEncryption {

	static {
		XmlUtil.useJdkParser();
		org.apache.xml.security.Init.init();
	}

	private XmlSecu xmlsecu = null;
	private String keyAlgo = XMLCipher.RSA_v1dot5;
	private String xpath = null;
	private boolean contentOnly = false;

	public XmlEncryption(XmlSecu xmlsecu) {
		this.xmlsecu = xmlsecu;
	}

	/** 키 전송 알고리즘 URI (예: http://www.w3.org/2001/04/xmlenc#rsa-1_5) */
	public void xmlEncAlgo(String algo) {
		keyAlgo = algo;
	}

	public void xmlEncXPath(String xpath) {
		this.xpath = xpath;
	}

	/** "Element" 는 요소 자체를, "Content" 는 그 내용을 암호화한다. */
	public void xmlEncXPathType(String type) {
		contentOnly = "Content".equalsIgnoreCase(type);
	}

	public boolean encFile(String inPath, String outPath, String cert) throws Exception {
		if (xpath == null || xpath.trim().length() == 0) throw new Exception("암호화할 XPath 가 없습니다.");
		Document doc = XmlUtil.parseFile(inPath);
		ArrayList targets = XmlUtil.selectElements(doc, xpath);
		if (targets.isEmpty()) throw new Exception("XPath 에 맞는 요소가 없습니다: " + xpath);
		CertUtil cu = new CertUtil(cert.getBytes("ISO-8859-1"));

		KeyGenerator kg = KeyGenerator.getInstance("AES");
		kg.init(256);
		for (int i = 0; i < targets.size(); i++) {
			Element el = (Element) targets.get(i);
			if (!XmlUtil.isAttached(el)) continue; // 앞에서 조상과 함께 암호화됨
			SecretKey key = kg.generateKey();
			XMLCipher keyCipher = XMLCipher.getInstance(new DocumentSerializer(true), keyAlgo);
			keyCipher.init(XMLCipher.WRAP_MODE, cu.getPublicKey());
			EncryptedKey ek = keyCipher.encryptKey(doc, key);

			XMLCipher dataCipher = XMLCipher.getInstance(new DocumentSerializer(true), XMLCipher.AES_256_GCM);
			dataCipher.init(XMLCipher.ENCRYPT_MODE, key);
			EncryptedData ed = dataCipher.getEncryptedData();
			KeyInfo ki = new KeyInfo(doc);
			ki.add(ek);
			ed.setKeyInfo(ki);
			dataCipher.doFinal(doc, el, contentOnly);
		}
		XmlUtil.writeFile(doc, outPath);
		return true;
	}

	public boolean decG2BFile(String inPath, String outPath, int certIndex, int certType) throws Exception {
		Document doc = XmlUtil.parseFile(inPath);
		PrivateKey pk = xmlsecu.getPrivateKey();
		NodeList nl = doc.getElementsByTagNameNS(EncryptionConstants.EncryptionSpecNS, "EncryptedData");
		ArrayList list = new ArrayList();
		for (int i = 0; i < nl.getLength(); i++) list.add(nl.item(i));
		for (int i = 0; i < list.size(); i++) {
			Element ed = (Element) list.get(i);
			if (!XmlUtil.isAttached(ed)) continue;
			NodeList em = ed.getElementsByTagNameNS(EncryptionConstants.EncryptionSpecNS, "EncryptionMethod");
			String algo = em.getLength() > 0 ? ((Element) em.item(0)).getAttribute("Algorithm") : XMLCipher.AES_256_GCM;
			XMLCipher c = XMLCipher.getInstance(new DocumentSerializer(true), algo);
			c.init(XMLCipher.DECRYPT_MODE, null);
			c.setKEK(pk);
			c.doFinal(doc, ed);
		}
		XmlUtil.writeFile(doc, outPath);

		// 복호화된 문서에 서명이 있으면 검증까지 한다.
		if (doc.getElementsByTagNameNS(javax.xml.crypto.dsig.XMLSignature.XMLNS, "Signature").getLength() > 0) {
			XmlSignature sign = new XmlSignature(xmlsecu);
			if (!sign.vrfSignFile(outPath)) throw new Exception("복호화된 문서의 서명검증 실패: " + sign.getErrorMsg());
		}
		return true;
	}
}
