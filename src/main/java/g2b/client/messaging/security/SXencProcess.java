/*
 * Encrypts part of an XML file for a recipient certificate, using RSA 1.5 key transport. Each call
 * builds a new XmlEncryption over the shared XmlSecu and points it at an XPath. It then chooses
 * whether the matched element itself or only its content is encrypted, and writes the result from
 * the source path to the target path. Both methods return the library's success flag and rewrap
 * any failure in a new Exception whose message carries the original text.
 */
package g2b.client.messaging.security;

import signgate.xml.util.XmlEncryption;
import signgate.xml.util.XmlSecu;

public class SXencProcess {
	private XmlSecu xmlsecu = null;
	private XmlEncryption xmlenc = null;

	 /**
     * Constructer ( default )
     */
	public SXencProcess(){
		xmlsecu = new XmlSecu();
	}

	public SXencProcess(XmlSecu xmlsecu){
		this.xmlsecu = xmlsecu;
	}

	/**
     * XML Element type Data Encrypt
     */
	public boolean genEncXmlElement(String cert, String xpath, String xmlPath, String xmlEPath)
			throws Exception {

		try {
			xmlenc = new XmlEncryption(this.xmlsecu);

			xmlenc.xmlEncAlgo("http://www.w3.org/2001/04/xmlenc#rsa-1_5");
			xmlenc.xmlEncXPath(xpath);
			xmlenc.xmlEncXPathType("Element");

			// The certificate text is trimmed and given one trailing newline before it is passed
			// to encFile.
			if (cert != null)
				cert = cert.trim();
			cert = cert + "\n";
			return xmlenc.encFile(xmlPath, xmlEPath, cert);

		} catch (Exception e) {
			throw new Exception("XML Encryption[Type:Element] 오류" + e.getMessage());
		} finally {
			// The field is reset after each call, whether the call returned or threw.
			xmlenc = null;
		}
	}

	/**
     * XML Content type Data Encrypt
     */
	public boolean genEncXmlContent(String cert, String xpath, String xmlPath, String xmlEPath)
			throws Exception {

		try {
			xmlenc = new XmlEncryption(this.xmlsecu);

			xmlenc.xmlEncAlgo("http://www.w3.org/2001/04/xmlenc#rsa-1_5");
			xmlenc.xmlEncXPath(xpath);
			xmlenc.xmlEncXPathType("Content");

			if (cert != null)
				cert = cert.trim();
			cert = cert + "\n";
			return xmlenc.encFile(xmlPath, xmlEPath, cert);

		} catch (Exception e) {
			throw new Exception("XML Encryption[Type:Content] 오류" + e.getMessage());
		} finally {
			xmlenc = null;
		}
	}

}
