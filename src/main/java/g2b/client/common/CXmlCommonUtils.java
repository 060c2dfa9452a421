/*
 * Reads and edits JDOM documents through XPath strings, the same paths the entity classes build.
 * Each lookup compiles the XPath, registers every prefixed namespace found anywhere in the
 * document, and then selects nodes. Errors in the path become an empty result rather than an
 * exception. Getters turn a missing node into an empty string and setters silently skip it, while
 * makeNode, copyNode and removeNode add or drop list items under an existing parent.
 */
package g2b.client.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * JDOM 문서를 XPath 로 읽고 쓰는 공통 함수.
 * XPath 의 접두어(gb:, SOAP:, eb: ...)는 문서에 선언된 네임스페이스로 푼다.
 */
public class CXmlCommonUtils {

	/** 경로의 파일 또는 XML 문자열을 읽는다. 없거나 읽을 수 없으면 null */
	public static Document getDocument(String pathOrXml) {
		try {
			// The Xerces SAX parser is named explicitly and validation is off, so DTDs and schemas
			// are not enforced.
			SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser", false);
			// Text that starts with < after trimming is parsed as XML itself, and anything else is
			// taken as a file path; null input or any parse error returns null.
			if (pathOrXml.trim().startsWith("<")) {
				return builder.build(new StringReader(pathOrXml.trim()));
			}
			return builder.build(new File(pathOrXml));
		} catch (Exception e) {
			return null;
		}
	}

	private static XPath xpath(Document doc, String path) throws Exception {
		// A fresh XPath is compiled on every lookup, so nothing is cached between calls.
		XPath xp = XPath.newInstance(path);
		addNamespaces(xp, doc.getRootElement());
		return xp;
	}

	private static void addNamespaces(XPath xp, Element elem) {
		// An element's own namespace is registered only when it has a prefix, because an
		// unprefixed default namespace cannot be named in the XPath.
		if (elem.getNamespacePrefix().length() > 0) {
			xp.addNamespace(elem.getNamespace());
		}
		List ns = elem.getAdditionalNamespaces();
		for (int i = 0; i < ns.size(); i++) {
			xp.addNamespace((Namespace) ns.get(i));
		}
		// Recursing through all children picks up declarations made below the root, such as eb:
		// inside the SOAP header.
		Iterator itr = elem.getChildren().iterator();
		while (itr.hasNext()) {
			addNamespaces(xp, (Element) itr.next());
		}
	}

	private static List select(Document doc, String path) {
		try {
			// A bad path or an unknown prefix is caught and yields an empty list, which callers
			// treat as no match.
			return xpath(doc, path).selectNodes(doc);
		} catch (Exception e) {
			return new Vector();
		}
	}

	private static Object select(Document doc, String path, int index) {
		List list = select(doc, path);
		// A negative or out-of-range index gives null, which valueOf turns into an empty string.
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	private static String valueOf(Object node) {
		// Element.getText returns only the element's direct text, not the text in its child
		// elements.
		if (node instanceof Element) return ((Element) node).getText();
		if (node instanceof Attribute) return ((Attribute) node).getValue();
		if (node instanceof Text) return ((Text) node).getText();
		// Results that are not nodes are converted with String.valueOf.
		return node == null ? "" : String.valueOf(node);
	}

	public static String getValues(Document doc, String path) {
		return getValues(doc, path, 0);
	}

	/** index 번째 노드의 값. 없으면 "" */
	public static String getValues(Document doc, String path, int index) {
		return valueOf(select(doc, path, index));
	}

	public static void setValues(Document doc, String path, String value) {
		setValues(doc, path, value, 0);
	}

	/** index 번째 노드(요소 또는 속성)에 값을 넣는다. */
	public static void setValues(Document doc, String path, String value, int index) {
		Object node = select(doc, path, index);
		// setText replaces all existing content of the element; a missing node or any other node
		// type is left alone.
		if (node instanceof Element) ((Element) node).setText(value);
		else if (node instanceof Attribute) ((Attribute) node).setValue(value);
	}

	public static void setNodeValues(Document doc, String path, String value, int index) {
		setValues(doc, path, value, index);
	}

	/** index 번째로 일치하는 요소 */
	public static Element selectNodes(Document doc, String path, int index) {
		Object node = select(doc, path, index);
		return node instanceof Element ? (Element) node : null;
	}

	public static int getNodeNo(Document doc, String path) {
		return select(doc, path).size();
	}

	/** itemPath 의 부모 아래에 항목 하나를 붙인다. 자식 이름은 childNames, 값은 data 순서대로. */
	public static void makeNode(Document doc, String itemPath, Vector childNames, Vector data) {
		// The parent path is everything before the last slash and must match an existing element;
		// the new item's name is the last step, created without a namespace.
		Element parent = selectNodes(doc, itemPath.substring(0, itemPath.lastIndexOf("/")), 0);
		Element item = new Element(itemPath.substring(itemPath.lastIndexOf("/") + 1));
		Element root = doc.getRootElement();
		for (int i = 0; i < childNames.size(); i++) {
			String name = (String) childNames.get(i);
			Element child;
			// A prefixed child name such as gb:Field takes the namespace the root declares for
			// that prefix; a name without a colon gets no namespace.
			if (name.indexOf(":") > 0) {
				child = new Element(name.substring(name.indexOf(":") + 1), root.getNamespace(name.substring(0, name.indexOf(":"))));
			} else {
				child = new Element(name);
			}
			// Missing or null data values become empty text, so childNames alone decides how many
			// children are made.
			Object value = i < data.size() ? data.get(i) : null;
			child.setText(value == null ? "" : String.valueOf(value));
			item.addContent(child);
		}
		parent.addContent(item);
	}

	public static void removeNode(Document doc, String itemPath, int index) {
		Element item = selectNodes(doc, itemPath, index);
		if (item != null) item.detach();
	}

	/** 첫 항목의 사본을 같은 부모 끝에 붙인다. */
	public static void copyNode(Document doc, String itemPath) {
		Element item = selectNodes(doc, itemPath, 0);
		// The first match must exist; its deep copy goes to the end of the parent, after all other
		// content.
		item.getParentElement().addContent((Element) item.clone());
	}

	/** index 번째 요소의 자식을 모두 지운다. */
	public static void pruneChildren(Document doc, String path, int index) {
		Element elem = selectNodes(doc, path, index);
		// removeContent drops text and child elements alike and leaves the element itself in
		// place.
		if (elem != null) elem.removeContent();
	}

	/** 문서를 그대로 문자열로 (EUC-KR 선언) */
	public static String readXmlDoc(Document doc) {
		// Raw format keeps the document's whitespace as it is; because the result is a Java
		// string, the encoding only sets the declaration and the escaping of characters.
		return new XMLOutputter(Format.getRawFormat().setEncoding("EUC-KR")).outputString(doc);
	}

	public static boolean saveFile(Document doc, String path) {
		try {
			File f = new File(path);
			f.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(f);
			// Pretty format re-indents the output with JDOM's default UTF-8 encoding; any failure
			// returns false.
			new XMLOutputter(Format.getPrettyFormat()).output(doc, out);
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
