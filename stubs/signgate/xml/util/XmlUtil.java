/*
 * Stand-in for the commercial toolkit class signgate.xml.util.XmlUtil:
 * replAlgo maps a Java signature algorithm name to its XML-signature URI. The package-private
 * helpers read and write DOM documents for the other stand-ins with the JDK's own parser and
 * serializer (namespace aware, whatever other JAXP factories sit on the classpath) and evaluate
 * XPaths whose prefixes are the namespaces declared in the document. useJdkParser points Apache
 * Santuario's parsing (system property org.apache.xml.security.XMLParser, read by Santuario only)
 * at JdkParser, because the Oracle parser registered on the classpath refuses Santuario's
 * parser features.
 */
package signgate.xml.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.xml.security.parser.XMLParser;
import org.apache.xml.security.parser.XMLParserException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlUtil {

	private static final String[][] ALGOS = {
		{"SHA1withRSA", "http://www.w3.org/2000/09/xmldsig#rsa-sha1"},
		{"SHA224withRSA", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224"},
		{"SHA256withRSA", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"},
		{"SHA384withRSA", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384"},
		{"SHA512withRSA", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512"},
		{"SHA1withDSA", "http://www.w3.org/2000/09/xmldsig#dsa-sha1"},
		{"SHA256withDSA", "http://www.w3.org/2009/xmldsig11#dsa-sha256"},
		{"SHA1withECDSA", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1"},
		{"SHA256withECDSA", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256"},
		{"SHA384withECDSA", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384"},
		{"SHA512withECDSA", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512"}
	};

	/** 자바 서명알고리즘 이름(대소문자 무시) -> XML 서명 URI, 모르는 이름이면 null */
	public static String replAlgo(String javaName) {
		for (int i = 0; javaName != null && i < ALGOS.length; i++) {
			if (ALGOS[i][0].equalsIgnoreCase(javaName.trim())) return ALGOS[i][1];
		}
		return null;
	}

	/** Santuario 가 JDK 파서를 쓰게 한다. Santuario 클래스를 쓰기 전에 불러야 한다. */
	static void useJdkParser() {
		if (System.getProperty("org.apache.xml.security.XMLParser") == null) {
			System.setProperty("org.apache.xml.security.XMLParser", JdkParser.class.getName());
		}
	}

	/** Santuario 용 파서: JDK 기본 DocumentBuilderFactory */
	public static class JdkParser implements XMLParser {
		public Document parse(InputStream in, boolean disallowDocType) throws XMLParserException {
			try {
				return builder(disallowDocType).parse(in);
			} catch (Exception e) {
				throw new XMLParserException(e, "empty", new Object[] {"Error parsing the inputstream"});
			}
		}
	}

	static Document parseFile(String path) throws Exception {
		return builder(false).parse(new File(path));
	}

	static Document parseString(String xml) throws Exception {
		return builder(false).parse(new InputSource(new StringReader(xml)));
	}

	private static DocumentBuilder builder(boolean disallowDocType) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
		f.setNamespaceAware(true);
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", disallowDocType);
		return f.newDocumentBuilder();
	}

	/** 읽을 때의 인코딩(선언이 없으면 UTF-8)으로 선언과 함께 파일에 쓴다. */
	static void writeFile(Document doc, String path) throws Exception {
		String enc = doc.getXmlEncoding() == null ? "UTF-8" : doc.getXmlEncoding();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		Writer w = new OutputStreamWriter(buf, enc);
		w.write("<?xml version=\"1.0\" encoding=\"" + enc + "\"?>\n");
		serialize(doc, w, enc);
		w.flush();
		OutputStream out = new FileOutputStream(path);
		try {
			buf.writeTo(out);
		} finally {
			out.close();
		}
	}

	/** 문자열로. withDecl 이면 원래 선언의 인코딩(없으면 UTF-8)으로 선언을 붙인다. */
	static String toString(Document doc, boolean withDecl) throws Exception {
		String enc = doc.getXmlEncoding() == null ? "UTF-8" : doc.getXmlEncoding();
		StringWriter w = new StringWriter();
		if (withDecl) w.write("<?xml version=\"1.0\" encoding=\"" + enc + "\"?>\n");
		serialize(doc, w, enc);
		return w.toString();
	}

	private static void serialize(Document doc, Writer w, String enc) throws Exception {
		Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.setOutputProperty(OutputKeys.ENCODING, enc);
		t.setOutputProperty(OutputKeys.INDENT, "no");
		t.transform(new DOMSource(doc), new StreamResult(w));
	}

	/** XPath 로 고른 Element 들 (문서에 선언된 접두어를 쓴다. 접두어 없는 이름은 이름공간 없음) */
	static ArrayList selectElements(Document doc, String expr) throws Exception {
		final HashMap ns = new HashMap();
		collectNamespaces(doc.getDocumentElement(), ns);
		XPath xp = XPathFactory.newDefaultInstance().newXPath();
		xp.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				String uri = (String) ns.get(prefix);
				return uri == null ? XMLConstants.NULL_NS_URI : uri;
			}
			public String getPrefix(String uri) {
				return null;
			}
			public Iterator getPrefixes(String uri) {
				return null;
			}
		});
		NodeList nl = (NodeList) xp.evaluate(expr, doc, XPathConstants.NODESET);
		ArrayList list = new ArrayList();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) list.add(nl.item(i));
		}
		return list;
	}

	private static void collectNamespaces(Element e, HashMap ns) {
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()) && !"xmlns".equals(a.getLocalName()) && !ns.containsKey(a.getLocalName())) {
				ns.put(a.getLocalName(), a.getValue());
			}
		}
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE) collectNamespaces((Element) c, ns);
		}
	}

	/** 노드가 아직 문서에 붙어 있는가 */
	static boolean isAttached(Node n) {
		while (n != null && n.getNodeType() != Node.DOCUMENT_NODE) n = n.getParentNode();
		return n != null;
	}
}
