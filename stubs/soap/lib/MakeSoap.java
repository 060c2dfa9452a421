/*
 * Stand-in for the commercial toolkit class soap.lib.MakeSoap:
 * the old-format SOAP signature, made and checked through signgate.xml.util.XmlSignature (JDK
 * javax.xml.crypto.dsig). The old format is one enveloped signature in SOAP Header whose Id
 * attribute is the given code (e.g. A001): a whole-document reference (XPath filter
 * not(ancestor-or-self::Signature), then C14N) and one raw-bytes reference per attachment,
 * cid:g2bpayloadNN@g2b.go.kr from 00, in the order of the file list (entry 0 is the SOAP file).
 */
package soap.lib;

import java.util.ArrayList;

import secu.lib.Secu;
import signgate.crypto.util.CertUtil;
import signgate.xml.util.XmlSignature;
import signgate.xml.util.XmlUtil;

public class MakeSoap {

	private Secu secu = null;

	public MakeSoap(Secu secu) {
		this.secu = secu;
	}

	/** files[0] 의 SOAP 을 files[1..] 첨부와 함께 서명해 outPath 에 쓴다. */
	public boolean GenG2BSoap(String sigId, String[] files, String outPath, int certIndex, int certType) throws Exception {
		XmlSignature sign = prepare(sigId);
		for (int i = 1; i < files.length; i++) {
			String n = i - 1 < 10 ? "0" + (i - 1) : "" + (i - 1);
			sign.addReference("cid:g2bpayload" + n + "@g2b.go.kr");
			sign.addCidFilePath(files[i]);
			sign.setTransformElementFinal();
		}
		return sign.soapSignFile(files[0], outPath, certIndex, certType);
	}

	/** 첨부 없는 SOAP 문자열을 서명해 돌려준다. 가운데 두 인자는 쓰지 않는다. */
	public String GenG2BSoap(String sigId, String soap, String unused1, String unused2, int certIndex, int certType) throws Exception {
		return prepare(sigId).soapSignData(soap, certIndex, certType);
	}

	/** files[0] 의 SOAP 에서 Id 가 sigId 인 서명을 files[1..] 첨부와 함께 검증한다. */
	public boolean VrfG2BSoap(String sigId, String[] files, int certIndex, int certType) throws Exception {
		ArrayList al = new ArrayList();
		for (int i = 1; i < files.length; i++) al.add(files[i]);
		XmlSignature sign = new XmlSignature(secu);
		boolean ok = sign.vrfG2BSoapSignIdFile(files[0], sigId, al);
		if (!ok) System.out.println("[MakeSoap] " + sign.getErrorMsg());
		return ok;
	}

	private XmlSignature prepare(String sigId) throws Exception {
		XmlSignature sign = new XmlSignature(secu);
		sign.setSignatureId(sigId);
		sign.setCanonicalAlgo("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		sign.setSignatureAlgo(XmlUtil.replAlgo(new CertUtil(secu.getDerCertInfo(1, 0)).getSigAlgName()));
		sign.addReference("");
		sign.addTransformElement("http://www.w3.org/TR/1999/REC-xpath-19991116", "not(ancestor-or-self::Signature)");
		sign.addTransformElement("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", null);
		sign.setTransformElementFinal();
		return sign;
	}
}
