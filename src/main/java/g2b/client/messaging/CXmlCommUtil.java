/*
 * Runs XPath queries on Oracle XMLDocument trees, resolving prefixes through DocResolver unless
 * the caller supplies its own resolver. Readers return the text of the chosen node or a match
 * count, and PutValues writes into the first match.
 */
package g2b.client.messaging;

import oracle.xml.parser.v2.NSResolver;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XMLDocument 를 XPath 로 읽고 쓰는 함수. 접두어는 문서 안에 선언된 네임스페이스로 푼다.
 */
public class CXmlCommUtil {

	/** 문서 안의 xmlns:prefix 선언을 찾아 푼다. */
	static class DocResolver implements NSResolver {
		private XMLDocument doc;

		DocResolver(XMLDocument doc) {
			this.doc = doc;
		}

		/**
		 * A prefix is resolved by searching for its xmlns:prefix attribute, starting at the
		 * document element.
		 */
		public String resolveNamespacePrefix(String prefix) {
			return find(doc.getDocumentElement(), "xmlns:" + prefix);
		}

		/**
		 * The search is depth-first, so the first declaration in document order wins; null means
		 * the prefix is declared nowhere.
		 */
		private String find(Element elem, String attr) {
			if (elem.hasAttribute(attr)) return elem.getAttribute(attr);
			NodeList list = elem.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				if (list.item(i) instanceof Element) {
					String uri = find((Element) list.item(i), attr);
					if (uri != null) return uri;
				}
			}
			return null;
		}
	}

	private static NodeList select(XMLDocument doc, String xpath, NSResolver ns) throws Exception {
		return doc.selectNodes(xpath, ns == null ? new DocResolver(doc) : ns);
	}

	public String GetValues(XMLDocument doc, String xpath) throws Exception {
		return GetValues(doc, xpath, 0, null);
	}

	public String GetValues(XMLDocument doc, String xpath, int index) throws Exception {
		return GetValues(doc, xpath, index, null);
	}

	/** index 번째 노드의 값, 없으면 "" */
	public String GetValues(XMLDocument doc, String xpath, int index, NSResolver ns) throws Exception {
		NodeList list = select(doc, xpath, ns);
		// An index past the end gives an empty string; a negative index reaches item, which
		// returns null, and getNodeValue turns that into an empty string too.
		if (index >= list.getLength()) return "";
		return getNodeValue(list.item(index));
	}

	public int getNodeLength(XMLDocument doc, String xpath, NSResolver ns) throws Exception {
		return select(doc, xpath, ns).getLength();
	}

	public int getFullAttacheNo(XMLDocument doc, String xpath) throws Exception {
		return select(doc, xpath, null).getLength();
	}

	public String getNodeValue(Node node) {
		if (node == null) return "";
		if (node.getNodeType() == Node.ATTRIBUTE_NODE) return node.getNodeValue();
		// getTextContent joins the text of all descendants, unlike the direct-text getText used by
		// the JDOM helper.
		return node.getTextContent();
	}

	/** 첫 노드(요소면 텍스트, 속성이면 값)에 값을 넣는다. */
	public static void PutValues(XMLDocument doc, String xpath, String value) throws Exception {
		NodeList list = select(doc, xpath, null);
		// Only the first match is written and no match does nothing; on an element, setTextContent
		// replaces all of its children with one text node.
		if (list.getLength() > 0) list.item(0).setTextContent(value);
	}
}
