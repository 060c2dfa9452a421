/*
 * Parses XML from a file or a string into an Oracle XMLDocument held in the instance. Files are
 * first decoded to a Java string, using the encoding named in their declaration or one given by
 * the caller, and then handed to setStrDOMLoading. getXMLDocument returns null until one of the
 * loaders succeeds.
 */
package g2b.client.messaging;

import g2b.client.common.CCommonUtils;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

/**
 * Oracle 파서로 XML 파일 또는 문자열을 XMLDocument 로 읽는다. 요소 사이 공백은 노드로 남기지 않는다.
 * 파일은 자바 문자셋으로 풀어서 넘긴다(EUC-KR 등).
 */
public class CCreateDom {

	/**
	 * The pattern is anchored at the start, so a byte order mark or leading space before the
	 * declaration means no match and the UTF-8 default.
	 */
	private static final Pattern XML_ENCODING = Pattern.compile("^<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)[\"']");

	private XMLDocument doc = null;

	/** 파일을 XML 선언의 인코딩(없으면 UTF-8)으로 읽는다. */
	public void setXMLDOMLoading(String path) throws Exception {
		byte[] data = CCommonUtils.readBytes(path);
		// Decoding the first 200 bytes as ISO-8859-1 maps each byte to one character, so the ASCII
		// declaration can be read whatever the real encoding is.
		Matcher m = XML_ENCODING.matcher(new String(data, 0, Math.min(data.length, 200), "ISO-8859-1"));
		setStrDOMLoading(new String(data, m.find() ? m.group(1) : "UTF-8"));
	}

	public void setXMLDOMLoadingEncoding(String path, String encoding) throws Exception {
		if (encoding == null || encoding.length() == 0) {
			setXMLDOMLoading(path);
		} else {
			setStrDOMLoading(new String(CCommonUtils.readBytes(path), encoding));
		}
	}

	public void setStrDOMLoading(String xml) throws Exception {
		DOMParser parser = new DOMParser();
		parser.setPreserveWhitespace(false);
		// Leading and trailing whitespace is trimmed because any text before the declaration is a
		// parse error.
		parser.parse(new StringReader(xml.trim()));
		doc = parser.getDocument();
	}

	public XMLDocument getXMLDocument() {
		return doc;
	}

	public String toString(XMLDocument xmlDoc) throws Exception {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		xmlDoc.print(pw);
		pw.flush();
		return sw.toString();
	}
}
