/*
 * Stand-in for the commercial toolkit class signgate.xml.util.XmlSignature:
 * enveloped XML signatures through the javax.xml.crypto.dsig API of the JDK, served by Apache
 * Santuario's provider (XMLDSigRI, whose parsing of XML attachments goes through the JDK parser,
 * see XmlUtil.useJdkParser), with the signer's certificate in KeyInfo/X509Data and the Signature
 * element written without prefix (default xmlns).
 * References are described by the caller (addReference, addTransformElement, addDigestMethod,
 * setTransformElementFinal): the whole document ("") with the XPath filter
 * not(ancestor-or-self::Signature) (the bare name Signature is read as the XML-signature
 * element, ds:Signature, so every signature stays out of every digest), and one reference per
 * "cid:" attachment whose bytes come from the files given with addCidFilePath (signing) or in
 * the ArrayList (verifying), matched in order. The default digest is SHA-256.
 * Signing a SOAP message puts the signature in SOAP Header; other documents get it as the last
 * child of the root. A failed check returns false and leaves the reason in getErrorMsg().
 */
package signgate.xml.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Key;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlSignature {

	private static final String DSIG = XMLSignature.XMLNS;
	private static final Provider PROVIDER;

	static {
		XmlUtil.useJdkParser();
		PROVIDER = new org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI();
	}

	private XmlSecu xmlsecu = null;
	private String canonicalAlgo = CanonicalizationMethod.INCLUSIVE;
	private String signatureAlgo = null;
	private String signatureId = null;
	private ArrayList refs = new ArrayList();
	private Ref current = null;
	private ArrayList cidFiles = new ArrayList();
	private String errorMsg = "";
	private int lastCidCount = 0;

	/** 한 Reference 의 설명 */
	private static class Ref {
		String uri;
		String digest = DigestMethod.SHA256;
		ArrayList transforms = new ArrayList();
	}

	public XmlSignature(XmlSecu xmlsecu) {
		this.xmlsecu = xmlsecu;
	}

	public void setCanonicalAlgo(String algo) {
		canonicalAlgo = algo;
	}

	public void setSignatureAlgo(String algo) {
		signatureAlgo = algo;
	}

	/** 서명의 Id 속성 (없으면 붙이지 않는다) */
	public void setSignatureId(String id) {
		signatureId = id;
	}

	/** 새 Reference 를 연다. "\"\"" 처럼 따옴표로 싼 값도 받는다. */
	public void addReference(String uri) {
		if (current != null) setTransformElementFinal();
		current = new Ref();
		uri = uri == null ? "" : uri.trim();
		if (uri.length() >= 2 && uri.startsWith("\"") && uri.endsWith("\"")) uri = uri.substring(1, uri.length() - 1);
		current.uri = uri;
	}

	/** 열린 Reference 에 Transform 을 더한다. param 은 XPath 변환의 식 (그 밖에는 null). */
	public void addTransformElement(String algo, String param) throws Exception {
		if (current == null) throw new Exception("addReference 가 먼저 불려야 합니다.");
		current.transforms.add(new String[] {algo, param});
	}

	public void addDigestMethod(String algo) throws Exception {
		if (current == null) throw new Exception("addReference 가 먼저 불려야 합니다.");
		current.digest = algo;
	}

	/** 열린 Reference 를 닫는다. */
	public void setTransformElementFinal() {
		if (current != null) refs.add(current);
		current = null;
	}

	/** 다음 cid: Reference 의 내용이 될 파일 (순서대로) */
	public void addCidFilePath(String path) {
		cidFiles.add(path);
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	/* ---------------- 서명 ---------------- */

	public boolean signFile(String inPath, String outPath, int certIndex, int certType) throws Exception {
		Document doc = XmlUtil.parseFile(inPath);
		sign(doc, doc.getDocumentElement());
		XmlUtil.writeFile(doc, outPath);
		return true;
	}

	public String signData(String xml, int certIndex, int certType) throws Exception {
		Document doc = XmlUtil.parseString(xml);
		sign(doc, doc.getDocumentElement());
		return XmlUtil.toString(doc, xml.trim().startsWith("<?xml"));
	}

	public boolean soapSignFile(String inPath, String outPath, int certIndex, int certType) throws Exception {
		Document doc = XmlUtil.parseFile(inPath);
		sign(doc, soapHeader(doc));
		XmlUtil.writeFile(doc, outPath);
		return true;
	}

	/** 다중서명: 이미 서명된 SOAP 에 서명을 하나 더한다. id 는 새 서명의 Id 속성 값. */
	public boolean soapSignFile(String id, String inPath, String outPath, int certIndex, int certType) throws Exception {
		setSignatureId(id);
		return soapSignFile(inPath, outPath, certIndex, certType);
	}

	public String soapSignData(String soap, int certIndex, int certType) throws Exception {
		Document doc = XmlUtil.parseString(soap);
		sign(doc, soapHeader(doc));
		return XmlUtil.toString(doc, soap.trim().startsWith("<?xml"));
	}

	/** SOAP Header (없으면 Body 앞에 만든다) */
	private static Element soapHeader(Document doc) {
		Element env = doc.getDocumentElement();
		String ns = env.getNamespaceURI();
		Element first = null;
		for (Node n = env.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) continue;
			if (first == null) first = (Element) n;
			if ("Header".equals(n.getLocalName()) && sameNs(ns, n.getNamespaceURI())) return (Element) n;
		}
		String prefix = env.getPrefix();
		Element header = doc.createElementNS(ns, prefix == null ? "Header" : prefix + ":Header");
		env.insertBefore(header, first);
		return header;
	}

	private static boolean sameNs(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	private void sign(Document doc, Element parent) throws Exception {
		if (signatureAlgo == null) throw new Exception("서명 알고리즘이 정해지지 않았습니다.");
		setTransformElementFinal();
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", PROVIDER);
		ArrayList refList = new ArrayList();
		HashMap cidMap = new HashMap();
		int k = 0;
		for (int i = 0; i < refs.size(); i++) {
			Ref r = (Ref) refs.get(i);
			refList.add(makeReference(fac, r));
			if (r.uri.startsWith("cid:")) {
				if (k >= cidFiles.size()) throw new Exception("첨부파일이 모자랍니다: " + r.uri);
				cidMap.put(r.uri, cidFiles.get(k++));
			}
		}
		SignedInfo si = fac.newSignedInfo(
			fac.newCanonicalizationMethod(canonicalAlgo, (C14NMethodParameterSpec) null),
			fac.newSignatureMethod(signatureAlgo, null), refList);
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		X509Data xd = kif.newX509Data(Collections.singletonList(xmlsecu.getCertificate()));
		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));

		DOMSignContext ctx = new DOMSignContext(xmlsecu.getPrivateKey(), parent);
		ctx.setURIDereferencer(new CidDereferencer(fac.getURIDereferencer(), cidMap));
		fac.newXMLSignature(si, ki, null, signatureId, null).sign(ctx);

		// Base64 줄끝의 CR(&#13;)을 뺀다. SignedInfo 밖의 값이므로 서명에 영향이 없다.
		Element sig = (Element) parent.getLastChild();
		String[] names = {"SignatureValue", "X509Certificate"};
		for (int i = 0; i < names.length; i++) {
			NodeList nl = sig.getElementsByTagNameNS(DSIG, names[i]);
			for (int j = 0; j < nl.getLength(); j++) nl.item(j).setTextContent(nl.item(j).getTextContent().replace("\r", ""));
		}
	}

	private static Reference makeReference(XMLSignatureFactory fac, Ref r) throws Exception {
		ArrayList tl = new ArrayList();
		for (int i = 0; i < r.transforms.size(); i++) {
			String[] t = (String[]) r.transforms.get(i);
			if (Transform.XPATH.equals(t[0])) {
				// 접두어 없는 Signature 는 XML 서명 요소(ds:Signature)를 뜻한다.
				String expr = t[1].replaceAll("::Signature\\b", "::ds:Signature");
				tl.add(fac.newTransform(Transform.XPATH, new XPathFilterParameterSpec(expr, Collections.singletonMap("ds", DSIG))));
			} else {
				tl.add(fac.newTransform(t[0], (TransformParameterSpec) null));
			}
		}
		return fac.newReference(r.uri, fac.newDigestMethod(r.digest, null), tl, null, null);
	}

	/* ---------------- 검증 ---------------- */

	/** 문서 안의 모든 서명을 (첨부 없이) 검증한다. */
	public boolean vrfSignFile(String path) throws Exception {
		errorMsg = "";
		ArrayList sigs = signatures(XmlUtil.parseFile(path));
		if (sigs.isEmpty()) {
			errorMsg = "서명이 없습니다.";
			return false;
		}
		for (int i = 0; i < sigs.size(); i++) {
			if (!verify((Element) sigs.get(i), new ArrayList())) return false;
		}
		return true;
	}

	/** 문서 전체("") Reference 를 가진 서명들을 검증한다. 첨부 al 은 cid: Reference 에 순서대로 맞춘다. */
	public boolean vrfG2BSoapSignFile(String path, ArrayList al) throws Exception {
		errorMsg = "";
		ArrayList sigs = signatures(XmlUtil.parseFile(path));
		boolean found = false;
		boolean covered = false;
		for (int i = 0; i < sigs.size(); i++) {
			Element s = (Element) sigs.get(i);
			if (!hasWholeDocRef(s)) continue;
			found = true;
			if (!verify(s, al)) return false;
			if (lastCidCount == al.size()) covered = true;
		}
		if (!found) {
			errorMsg = "G2B 형식의 서명이 없습니다.";
			return false;
		}
		if (!covered) {
			errorMsg = "첨부파일 " + al.size() + "개 모두를 덮는 서명이 없습니다.";
			return false;
		}
		return true;
	}

	/** Id 속성이 id 인 서명을 검증한다. */
	public boolean vrfG2BSoapSignIdFile(String path, String id, ArrayList al) throws Exception {
		ArrayList sigs = signatures(XmlUtil.parseFile(path));
		for (int i = 0; i < sigs.size(); i++) {
			Element s = (Element) sigs.get(i);
			if (!id.equals(s.getAttribute("Id"))) continue;
			if (!verify(s, al)) return false;
			if (lastCidCount != al.size()) {
				addError("첨부파일 수(" + al.size() + ")와 서명된 첨부 수(" + lastCidCount + ")가 다릅니다.");
				return false;
			}
			return true;
		}
		addError("Id 가 " + id + " 인 서명이 없습니다.");
		return false;
	}

	private void addError(String msg) {
		errorMsg = errorMsg.length() == 0 ? msg : errorMsg + " / " + msg;
	}

	private static ArrayList signatures(Document doc) {
		NodeList nl = doc.getElementsByTagNameNS(DSIG, "Signature");
		ArrayList list = new ArrayList();
		for (int i = 0; i < nl.getLength(); i++) list.add(nl.item(i));
		return list;
	}

	private static boolean hasWholeDocRef(Element sig) {
		NodeList nl = sig.getElementsByTagNameNS(DSIG, "Reference");
		for (int i = 0; i < nl.getLength(); i++) {
			Element r = (Element) nl.item(i);
			if (r.hasAttribute("URI") && r.getAttribute("URI").length() == 0) return true;
		}
		return false;
	}

	private boolean verify(Element sigEl, ArrayList files) throws Exception {
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", PROVIDER);
		DOMValidateContext ctx = new DOMValidateContext(new CertKeySelector(), sigEl);
		XMLSignature sig = fac.unmarshalXMLSignature(ctx);
		List refList = sig.getSignedInfo().getReferences();
		HashMap cidMap = new HashMap();
		int k = 0;
		for (int i = 0; i < refList.size(); i++) {
			String uri = ((Reference) refList.get(i)).getURI();
			if (uri != null && uri.startsWith("cid:")) {
				if (k >= files.size()) {
					addError("서명된 첨부(" + uri + ")에 맞는 파일이 없습니다.");
					return false;
				}
				cidMap.put(uri, files.get(k++));
			}
		}
		lastCidCount = k;
		ctx.setURIDereferencer(new CidDereferencer(fac.getURIDereferencer(), cidMap));
		if (sig.validate(ctx)) return true;

		if (!sig.getSignatureValue().validate(ctx)) addError("서명값이 맞지 않습니다.");
		for (int i = 0; i < refList.size(); i++) {
			Reference r = (Reference) refList.get(i);
			if (!r.validate(ctx)) addError("다이제스트가 맞지 않습니다 [URI=\"" + r.getURI() + "\"]");
		}
		return false;
	}

	/** cid: URI 는 주어진 파일의 바이트로, 그 밖에는 기본 방식으로 풀어준다. */
	private static class CidDereferencer implements URIDereferencer {
		private URIDereferencer base;
		private HashMap cidMap;

		CidDereferencer(URIDereferencer base, HashMap cidMap) {
			this.base = base;
			this.cidMap = cidMap;
		}

		public Data dereference(URIReference ref, XMLCryptoContext ctx) throws URIReferenceException {
			String uri = ref.getURI();
			if (uri == null || !cidMap.containsKey(uri)) return base.dereference(ref, ctx);
			try {
				byte[] data = Files.readAllBytes(new File((String) cidMap.get(uri)).toPath());
				return new OctetStreamData(new ByteArrayInputStream(data), uri, null);
			} catch (Exception e) {
				throw new URIReferenceException("첨부파일 읽기 실패 " + cidMap.get(uri), e);
			}
		}
	}

	/** KeyInfo 의 X509Certificate 공개키를 쓴다. 믿을 인증서인지는 호출측(CertInfo.xml 의 DN)이 따진다. */
	private static class CertKeySelector extends KeySelector {
		public KeySelectorResult select(KeyInfo ki, Purpose purpose, AlgorithmMethod method, XMLCryptoContext ctx) throws KeySelectorException {
			if (ki == null) throw new KeySelectorException("KeyInfo 가 없습니다.");
			String alg = method.getAlgorithm().toLowerCase();
			for (Iterator it = ki.getContent().iterator(); it.hasNext();) {
				Object o = it.next();
				if (!(o instanceof X509Data)) continue;
				for (Iterator c = ((X509Data) o).getContent().iterator(); c.hasNext();) {
					Object x = c.next();
					if (!(x instanceof X509Certificate)) continue;
					final PublicKey pk = ((X509Certificate) x).getPublicKey();
					String ka = pk.getAlgorithm().toLowerCase();
					if ((ka.equals("rsa") && alg.indexOf("rsa") > -1) || (ka.equals("ec") && alg.indexOf("ecdsa") > -1) || (ka.equals("dsa") && alg.indexOf("dsa-") > -1)) {
						return new KeySelectorResult() {
							public Key getKey() {
								return pk;
							}
						};
					}
				}
			}
			throw new KeySelectorException("서명에 맞는 인증서가 KeyInfo 에 없습니다.");
		}
	}
}
