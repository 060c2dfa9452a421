/*
 * Decrypts an encrypted XML file into another file using XmlEncryption over an XmlSecu that is
 * either created here or passed in. Each call makes a new XmlEncryption in a field and clears it
 * in finally.
 */
package g2b.client.messaging.security;

import g2b.client.common.CLogging;

import signgate.xml.util.XmlEncryption;
import signgate.xml.util.XmlSecu;

public class SXencDecrypt {
	private XmlSecu xmlsecu = null;
	private XmlEncryption xmlenc = null;
	
	private CLogging log = null;
	
	public SXencDecrypt() {
		xmlsecu = new XmlSecu();
		log = new CLogging("SECUCHK","SECUCHK");
	}

	public SXencDecrypt(XmlSecu xmlsecu) {
		this.xmlsecu = xmlsecu;
		log = new CLogging("SECUCHK","SECUCHK");
	}
	
	/**
	 * xml암호화 복호
	 */
	public boolean vrfXmlFile(String xmlFile, String xmlDFile) throws Exception {
		try {
			xmlenc = new XmlEncryption(xmlsecu);
			log.debug("[SXenDecrypt] vrfXmlFile 메소드, decG2BFile 호출 전-----------------------");
			// The boolean is returned as the library gives it, so a false result arrives without
			// an exception and callers must check it. Exceptions are printed and rethrown with a
			// prefixed message.
			boolean isDec = xmlenc.decG2BFile(xmlFile, xmlDFile, 1, 1);
			log.debug("[SXenDecrypt] vrfXmlFile 메소드, decG2BFile 호출 후, 응답 isDec="+isDec+",복호화 파일명="+xmlDFile);
			return isDec;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("XML Decryption 오류" + ex.getMessage());
		} finally {
			xmlenc = null;
		}
	}
	
}
