/*
 * Builds an ebXML SOAP message as EUC-KR text from a per-service WSDL file and a SOAP template,
 * both found in the configured folders. getWSDLDocument locates the WSDL by service key and
 * extracts the endpoint, service name and binding name. build then reads the binding's first
 * operation for soapAction, eb:Service and eb:Action, and takes parameter names from the matching
 * portType message. It fills the template's MessageHeader from the caller's header map, adds or
 * removes the attachment Manifest, and appends g2b:Request or g2b:Response elements; each make
 * overload only reshapes its parameters into rows before calling build.
 */
package g2b.common.soap;

import g2b.client.common.CConfigInfo;
import g2b.client.common.CXmlCommonUtils;
import g2b.client.entity.CSoapEntity;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 설치 홈의 WSDL(서비스키 하나에 파일 하나)과 soap_template.xml 로 ebXML SOAP 메시지를 만든다.
 * - WSDL 파일명 : 서비스키를 소문자로, ':' 를 '_' 로 바꾸고 ".wsdl" (문서코드도 서비스키로 쓴다)
 * - "input"  : 요청. 본문 g2b:Request 의 operation 속성(패키지.클래스.메소드)과 입력 파라미터(자식 하나에 하나)
 * - "output" : 응답. 본문 g2b:Response 에 출력 파라미터 값 (String[][] 이면 행마다 g2b:Response 하나)
 * 결과 Vector : {SOAP, endpoint, 서비스키, 바인딩키}
 */
public class SWsdlToSoapMake {

	private static final Namespace WSDL = Namespace.getNamespace("wsdl", "http://schemas.xmlsoap.org/wsdl/");
	private static final Namespace WSOAP = Namespace.getNamespace("soap", "http://schemas.xmlsoap.org/wsdl/soap/");
	private static final Namespace EB = Namespace.getNamespace("eb", "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd");
	private static final Namespace XLINK = Namespace.getNamespace("xlink", "http://www.w3.org/1999/xlink");
	private static final Namespace SOAP = Namespace.getNamespace("SOAP", "http://schemas.xmlsoap.org/soap/envelope/");
	/** 본문 요청/응답 요소의 네임스페이스 (soap_template.xml 에 선언) */
	private static final Namespace G2B = Namespace.getNamespace("g2b", "urn:g2b:soap");

	/**
	 * Named in the output declaration; the returned message itself is a Java string.
	 */
	private static final String ENCODING = "EUC-KR";

	private CConfigInfo config = null;

	public SWsdlToSoapMake() {
		config = new CConfigInfo();
	}

	/**
	 * 서비스키의 WSDL 을 읽는다.
	 * @return Vector {WSDL(org.jdom.Document), endpoint, 서비스키, 바인딩키}
	 */
	public Vector getWSDLDocument(String key) throws Exception {
		// Null or blank keys are rejected before any path is built.
		if (key == null || key.trim().length() == 0) {
			throw new Exception("서비스키가 없습니다.");
		}
		// The key is trimmed, lower-cased and has each colon made an underscore, so key ABC:Def
		// gives abc_def.wsdl in WsdlPath.
		String path = new StringBuffer(config.getWsdlPath())
				.append(key.trim().toLowerCase().replace(':', '_')).append(".wsdl").toString();
		if (!new File(path).exists()) {
			throw new Exception(new StringBuffer("WSDL 파일이 없습니다 : ").append(path).toString());
		}
		Document wsdl = read(path);
		Element root = wsdl.getRootElement();
		// getChild takes only the first service and the first binding, so a WSDL with several uses
		// just those.
		Element service = root.getChild("service", WSDL);
		Element binding = root.getChild("binding", WSDL);
		if (service == null || binding == null) {
			throw new Exception(new StringBuffer("WSDL 에 service/binding 이 없습니다 : ").append(path).toString());
		}
		String endpoint = "";
		Element port = service.getChild("port", WSDL);
		// Without a port or a soap:address, the endpoint stays an empty string instead of failing.
		if (port != null && port.getChild("address", WSOAP) != null) {
			endpoint = port.getChild("address", WSOAP).getAttributeValue("location", "");
		}

		// Element order is fixed because build reads positions 0 to 3, so adding or moving entries
		// breaks it.
		Vector v = new Vector();
		v.addElement(wsdl);
		v.addElement(endpoint);
		v.addElement(service.getAttributeValue("name", ""));
		v.addElement(binding.getAttributeValue("name", ""));
		return v;
	}

	public Vector make(String type, String key, String[] params, HashMap header) throws Exception {
		return make(type, key, params, header, null);
	}

	/** 첨부 하나에 Manifest Reference 하나 (cid:g2bpayload00@g2b.go.kr 부터, CMakeMime 의 파트 번호와 같다) */
	public Vector make(String type, String key, String[] params, HashMap header, Vector referEntry) throws Exception {
		// A flat parameter array becomes a single row; null becomes one empty row, which for input
		// still allows a Request carrying only the operation.
		String[][] rows = { params == null ? new String[0] : params };
		return build(type, key, rows, header, referEntry);
	}

	/** 행 단위 값 (CPongMsgWS) */
	public Vector make(String type, String key, String[][] params, HashMap header) throws Exception {
		// Null rows become zero rows, which for output means no Response element at all.
		return build(type, key, params == null ? new String[0][] : params, header, null);
	}

	/**
	 * XML 문서 하나를 첫 파라미터 값(문자열)으로 싣는다.
	 * @return Vector {SOAP, endpoint, 서비스키, 바인딩키, 실은 XML 문서}
	 */
	public Vector make(String type, String key, String xmlDocument, HashMap header) throws Exception {
		// The whole XML text is one parameter value, so JDOM escapes its markup as text inside the
		// parameter element.
		String[][] rows = { { xmlDocument == null ? "" : xmlDocument } };
		Vector v = build(type, key, rows, header, null);
		// The XML text is appended as a fifth element after the four that build returns.
		v.addElement(xmlDocument);
		return v;
	}

	private Vector build(String type, String key, String[][] rows, HashMap header, Vector referEntry) throws Exception {
		// Only type output, in any case, builds a response; input, null or any other value builds
		// a request.
		boolean isInput = !"output".equalsIgnoreCase(type);

		Vector wsdlInfo = getWSDLDocument(key);
		Element wsdlRoot = ((Document) wsdlInfo.get(0)).getRootElement();

		// binding 의 operation : soapAction(호출할 클래스.메소드), eb:Service, eb:Action
		Element bindOper = wsdlRoot.getChild("binding", WSDL).getChild("operation", WSDL);
		String operation = "";
		String ebService = "";
		String ebAction = "";
		String operName = "";
		// Without a binding operation, soapAction, eb:Service and eb:Action all stay empty and the
		// request carries no operation attribute.
		if (bindOper != null) {
			operName = bindOper.getAttributeValue("name", "");
			if (bindOper.getChild("operation", WSOAP) != null) {
				operation = bindOper.getChild("operation", WSOAP).getAttributeValue("soapAction", "").trim();
			}
			// getChildTextTrim returns null when the eb element is absent, and the header values
			// below turn that into empty strings.
			ebService = bindOper.getChildTextTrim("Service", EB);
			ebAction = bindOper.getChildTextTrim("Action", EB);
		}
		// operName is empty when there is no binding operation, and getPartNames then falls back
		// to the first portType operation.
		Vector partNames = getPartNames(wsdlRoot, operName, isInput ? "input" : "output");

		// SOAP 템플릿
		String templ = new StringBuffer(config.getSoapTempPath()).append("soap_template.xml").toString();
		Document soap = read(templ);
		// Indentation text in the template is removed before editing so the pretty output does not
		// double it.
		removeWhiteSpace(soap.getRootElement());

		// 메시지헤더 (행 번호는 CSoapEntity.soapCommTag)
		String[] values = {
			get(header, "FromG2B", ""),
			get(header, "FromType", "g2b"),
			get(header, "ToG2B", ""),
			get(header, "ToType", "g2b"),
			get(header, "CPAId", ""),
			get(header, "ConversationId", ""),
			ebService == null ? "" : ebService,
			ebAction == null ? "" : ebAction,
			get(header, "MessageId", ""),
			get(header, "RefToMessageId", ""),
			get(header, "Timestamp", "")
		};
		// values[i] goes to soapCommTag row i, so the array must keep the table's row order; row
		// 11, DESCRIPTION, is not set here, and setValues silently skips any path the template
		// lacks.
		for (int i = 0; i < values.length; i++) {
			CXmlCommonUtils.setValues(soap, CSoapEntity.soapCommTag[i][3], values[i]);
		}

		// The template must contain SOAP:Body in the envelope namespace, because the manifest and
		// body steps below use it directly.
		Element body = soap.getRootElement().getChild("Body", SOAP);

		// 첨부 참조
		Element manifest = body.getChild("Manifest", EB);
		if (referEntry != null && referEntry.size() > 0) {
			if (manifest == null) {
				manifest = new Element("Manifest", EB);
				manifest.setAttribute("version", "2.0", EB);
				// A new Manifest goes in as the first Body child, ahead of any request or response
				// element.
				body.addContent(0, manifest);
			}
			for (int i = 0; i < referEntry.size(); i++) {
				// Part numbers have at least two digits: 0 gives 00, 9 gives 09 and 10 stays 10,
				// while 100 and above grow to three digits.
				String num = i < 10 ? "0" + i : String.valueOf(i);
				String name = String.valueOf(referEntry.get(i));
				Element ref = new Element("Reference", EB);
				ref.setAttribute("href", new StringBuffer("cid:g2bpayload").append(num).append("@g2b.go.kr").toString(), XLINK);
				ref.setAttribute("type", "simple", XLINK);
				Element desc = new Element("Description", EB);
				desc.setAttribute("lang", "ko", Namespace.XML_NAMESPACE);
				// The description repeats the entry's text on both sides of ^, giving the
				// name^file form.
				desc.setText(new StringBuffer(name).append("^").append(name).toString());
				ref.addContent(desc);
				manifest.addContent(ref);
			}
		} else if (manifest != null) {
			// With no attachments, any Manifest in the template is removed so that no stale
			// references are sent.
			manifest.detach();
		}

		// 본문 : 요청은 g2b:Request(operation), 응답은 g2b:Response. 요청 요소는 Body 의 마지막 자식이어야 한다.
		if (isInput) {
			// A request uses only the first row; later rows are ignored.
			String[] params = rows.length > 0 && rows[0] != null ? rows[0] : new String[0];
			if (operation.length() > 0 || params.length > 0) {
				Element req = new Element("Request", G2B);
				if (operation.length() > 0) {
					req.setAttribute("operation", operation);
				}
				// Taking the larger count pads missing values with empty strings and names extra
				// values by position: 3 WSDL parts and 1 value give 3 elements, 2 of them empty,
				// while 5 values against 3 parts name the last two param4 and param5.
				int cnt = Math.max(params.length, partNames.size());
				for (int i = 0; i < cnt; i++) {
					req.addContent(makeParam(partNames, i, i < params.length ? params[i] : ""));
				}
				body.addContent(req);
			}
		} else {
			for (int r = 0; r < rows.length; r++) {
				// Null or empty rows are skipped, so they add no empty Response.
				if (rows[r] == null || rows[r].length == 0) continue;
				Element res = new Element("Response", G2B);
				for (int i = 0; i < rows[r].length; i++) {
					res.addContent(makeParam(partNames, i, rows[r][i]));
				}
				body.addContent(res);
			}
		}

		// TRIM_FULL_WHITE drops whitespace-only text while pretty printing, and the declaration
		// states EUC-KR.
		XMLOutputter out = new XMLOutputter(Format.getPrettyFormat()
				.setTextMode(Format.TextMode.TRIM_FULL_WHITE).setEncoding(ENCODING));

		// Returned order is the SOAP text, then the endpoint, service name and binding name copied
		// from getWSDLDocument's positions 1 to 3.
		Vector v = new Vector();
		v.addElement(out.outputString(soap));
		v.addElement(wsdlInfo.get(1));
		v.addElement(wsdlInfo.get(2));
		v.addElement(wsdlInfo.get(3));
		return v;
	}

	/** WSDL 의 portType operation 에서 input/output message 의 part 이름을 순서대로 */
	private Vector getPartNames(Element wsdlRoot, String operName, String io) {
		Vector names = new Vector();
		Element portType = wsdlRoot.getChild("portType", WSDL);
		if (portType == null) return names;
		Element oper = null;
		Iterator itr = portType.getChildren("operation", WSDL).iterator();
		while (itr.hasNext()) {
			Element e = (Element) itr.next();
			// The first operation is the fallback, and any later one whose name equals operName
			// replaces it, so the last match wins and the first is used when nothing matches.
			if (oper == null || e.getAttributeValue("name", "").equals(operName)) oper = e;
		}
		if (oper == null || oper.getChild(io, WSDL) == null) return names;
		String msgName = oper.getChild(io, WSDL).getAttributeValue("message", "");
		// A qualified name such as tns:ReqMsg loses its prefix; with no colon, indexOf gives -1
		// and the whole name is kept.
		msgName = msgName.substring(msgName.indexOf(":") + 1);
		itr = wsdlRoot.getChildren("message", WSDL).iterator();
		while (itr.hasNext()) {
			Element msg = (Element) itr.next();
			if (msg.getAttributeValue("name", "").equals(msgName)) {
				Iterator parts = msg.getChildren("part", WSDL).iterator();
				while (parts.hasNext()) {
					names.addElement(((Element) parts.next()).getAttributeValue("name", ""));
				}
				// Only the first message with that name is used, and its part names keep document
				// order.
				break;
			}
		}
		return names;
	}

	/** 파라미터 요소 하나. WSDL 에 이름이 모자라면 param1, param2 ... */
	private Element makeParam(Vector partNames, int i, String value) {
		String name = i < partNames.size() ? (String) partNames.get(i) : "";
		// A missing or empty name becomes param plus the one-based position; for example, index 2
		// with two known parts gives param3.
		if (name == null || name.length() == 0) name = "param" + (i + 1);
		Element e = new Element(name, G2B);
		e.setText(value == null ? "" : value);
		return e;
	}

	/** 파일을 JDOM 문서로 (선언된 인코딩대로 읽는다) */
	private Document read(String path) throws Exception {
		Document doc = CXmlCommonUtils.getDocument(path);
		if (doc == null) {
			// A null from getDocument becomes an exception naming the path, so callers cannot go
			// on with a missing template or WSDL.
			throw new Exception(new StringBuffer("XML 파일을 읽을 수 없습니다 : ").append(path).toString());
		}
		return doc;
	}

	/** 템플릿의 들여쓰기 공백 노드를 지운다 */
	private void removeWhiteSpace(Element elem) {
		List content = elem.getContent();
		// Walking backwards lets entries be removed from the live content list without skipping
		// the one that slides into the removed slot.
		for (int i = content.size() - 1; i >= 0; i--) {
			Object o = content.get(i);
			if (o instanceof Text && ((Text) o).getTextTrim().length() == 0) {
				content.remove(i);
			} else if (o instanceof Element) {
				removeWhiteSpace((Element) o);
			}
		}
	}

	private String get(HashMap header, String name, String def) {
		Object o = header == null ? null : header.get(name);
		// A null map, a missing key or an empty value all give the default, so an empty FromType
		// still becomes g2b.
		if (o == null || String.valueOf(o).length() == 0) return def;
		return String.valueOf(o);
	}
}
