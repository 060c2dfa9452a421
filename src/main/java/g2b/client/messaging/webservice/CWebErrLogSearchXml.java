/*
 * Answers a search for one web-service call's error log by service key, binding key, message ID
 * and request date. xmlMake checks the keys, derives the day from the date, and loads that day's
 * call log and error log from the backup tree. It copies the matching call record into the
 * ClientWsErrInfo template and then, through makeErrLogInfo, every matching error entry. The
 * setters and configure must run before xmlMake. Each "no result" case ends in a CMsgException
 * with code 121, and bad input ends in code 122.
 */
package g2b.client.messaging.webservice;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CConfigInfo;
import g2b.client.common.CLogging;
import g2b.client.common.CXmlCommonUtils;
import g2b.client.entity.CWSErrLogEntity;
import g2b.client.entity.CWSLogEntity;
import g2b.client.messaging.CMsgException;
import g2b.client.messaging.CWebErrLogSave;
import g2b.client.messaging.CWebLogSave;

import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class CWebErrLogSearchXml {

	/**
	 * Directories read from configuration: entity files, SOAP templates and the dated backup tree
	 * of logs.
	 */
	private String entityPath = "";
	private String xmlTempPath = "";
	private String backPath = "";

	private String serviceKey = "";
	private String bindingKey = "";
	private String messageId = "";
	private String reqDate = "";
	private CWebLogSave wls;
	private CWebErrLogSave wels;
	private CWSLogEntity wle;
	private CWSErrLogEntity wele;
	private CLogging log;
	

	public void configure() {
		wls = new CWebLogSave();
		wels = new CWebErrLogSave();
		wle = new CWSLogEntity();
		wele = new CWSErrLogEntity();

		CConfigInfo config = new CConfigInfo();
		entityPath = config.getEntityPath();
		xmlTempPath = config.getSoapTempPath();
		backPath = config.getBackPath();
		this.log		  = new CLogging("MESSAGING", "CWebErrLogSearchXml");
	}

	public Document xmlMake() throws Exception {

		Document wsrErrDoc = CXmlCommonUtils.getDocument(xmlTempPath + "ClientWsErrInfo.xml");

		// Each key must be non-empty. The checks run in this order, so only the first empty key is
		// reported.
		if (serviceKey.length() <= 0) {
			throw new CMsgException("서비스키의 값이 없습니다.", 122, "");
		}
		if (bindingKey.length() <= 0) {
			throw new CMsgException("바인딩키의 값이 없습니다.", 122, "");
		}
		if (messageId.length() <= 0) {
			throw new CMsgException("메시지ID의 값이 없습니다.", 122, "");
		}
		if (reqDate.length() <= 0) {
			throw new CMsgException("요청일자 값이 없습니다.", 122, "");
		}
		
		log.debug("서비스키 : " + serviceKey);
		log.debug("바인딩키 : " + bindingKey);
		log.debug("MESSAGE ID : " + messageId);
		log.debug("요청일자 : " + reqDate);

		// Dashes are removed and the first eight characters kept, so a value shaped yyyy-MM-dd
		// hh:mm becomes yyyyMMdd, which must then be all digits.
		String logDate = CCommonUtils.convertString(reqDate, "-", "");
		logDate = logDate.substring(0, 8);
		if (!logDate.matches("[0-9]{8}")) {
			throw new CMsgException("요청일자 형식이 올바르지 않습니다.", 122, "");
		}
		// Logs are filed by year and month. For a day yyyyMMdd, the call log is read from
		// backPath/yyyy/MM/WSLog_yyyyMMdd.xml and the error log from WSErrLog_yyyyMMdd.xml in the
		// same folder.
		Document entityLogDoc = CXmlCommonUtils.getDocument(backPath + logDate.substring(0, 4) + "/" + logDate.substring(4, 6) + "/" + "WSLog_" + logDate + ".xml");
		Document entityErrDoc = CXmlCommonUtils.getDocument(backPath + logDate.substring(0, 4) + "/" + logDate.substring(4, 6) + "/" + "WSErrLog_" + logDate + ".xml");

		// A missing error-log document for that day is reported as no result.
		if (entityErrDoc == null) {
			throw new CMsgException("조회 결과가 없습니다.", 121, "");
		}

		// If the call is found in the day's call log, the index from getUpdateIndex selects which
		// record the loop below copies.
		if (wls.isLogSaved(serviceKey, bindingKey, messageId, entityLogDoc)) {
			Element parentElem = CXmlCommonUtils.selectNodes(wsrErrDoc, "/gb:ClientWsErrInfo/Client.WebServiceLog", 0);
			Namespace wsrName = wsrErrDoc.getRootElement().getNamespace("gb");

			// Template placeholders are removed from both target sections before content is added,
			// so the reply holds only copied data.
			CXmlCommonUtils.pruneChildren(wsrErrDoc, "/gb:ClientWsErrInfo/Client.WebServiceLog", 0);
			CXmlCommonUtils.pruneChildren(wsrErrDoc, "/gb:ClientWsErrInfo/WebServiceErrLog/WSErrorLogList", 0);
			for (int i = 0; i < wle.getChildNodes().size(); i++) {
				Element wsrElem = CXmlCommonUtils.selectNodes(entityLogDoc, wle.getPath(i), wls.getUpdateIndex());
				// Each element is cloned, so the source log document is left unchanged, and the
				// clone takes the template's gb namespace.
				Element wsrElemRes = (Element) wsrElem.clone();

				wsrElemRes.setNamespace(wsrName);

				parentElem.addContent(wsrElemRes);
			}

			// The call record alone is not enough: at least one matching error entry is required.
			if (!makeErrLogInfo(entityErrDoc, wsrErrDoc)) {
				throw new CMsgException("조회 결과가 없습니다.", 121, "");
			}

			log.info("Making XML document is finished.");
			return wsrErrDoc;
		} else {
			throw new CMsgException("조회 결과가 없습니다.", 121, "");
		}
	}

	/**
	 * Scans the error log's WSErrorLogListItem entries and copies each one whose service key,
	 * binding key and message ID all equal the search keys. It returns true if at least one was
	 * copied. The comparisons stop at the first field that differs. Any exception, such as from a
	 * missing child, is logged and returned as false, which xmlMake treats as no result.
	 */
	public boolean makeErrLogInfo(Document entityDoc, Document wsrDoc) {
		Element rootElem = CXmlCommonUtils.selectNodes(entityDoc, "/gb:WSErrLog/WebServiceErrorLog/WSErrorLogList", 0);
		List entityData = rootElem.getChildren("WSErrorLogListItem");
		Iterator itr = entityData.iterator();
		String contents = "";
		boolean result = false;

		try {
			Namespace name = entityDoc.getRootElement().getNamespace("gb");

			Element parentElem = CXmlCommonUtils.selectNodes(wsrDoc, "/gb:ClientWsErrInfo/WebServiceErrLog/WSErrorLogList", 0);
			// i counts every item scanned, matched or not, and serves as the index into the nodes
			// at wele's root path.
			int i = 0;
			while (itr.hasNext()) {
				Element elem = (Element) itr.next();
				contents = elem.getChild("ServiceKey.Identifier", name).getText();
				if (contents.equals(serviceKey)) {
					contents = elem.getChild("BindingKey.Identifier", name).getText();
					if (contents.equals(bindingKey)) {
						contents = elem.getChild("Message.Identifier", name).getText();
						if (contents.equals(messageId)) {
							Element wsrElem = CXmlCommonUtils.selectNodes(entityDoc, wele.getRootElement(), i);
							Element wsrElemRes = (Element) wsrElem.clone();

							parentElem.addContent(wsrElemRes);
							result = true;
						}
					}
				}
				i++;
			}
			// Several entries can match, for example repeated errors of one call, and all of them
			// are appended.
			return result;
		} catch (Exception e) {
			log.error(e, "");
			return false;
		}
	}

	public String getServiceKey() {
		return this.serviceKey;
	}

	public String getBindingKey() {
		return this.bindingKey;
	}

	public String getMessageId() {
		return this.messageId;
	}

	public void setServiceKey(String value) {
		this.serviceKey = value;
	}

	public void setBindingKey(String value) {
		this.bindingKey = value;
	}

	public void setMessageId(String value) {
		this.messageId = value;
	}

	public String getReqDate() {
		return this.reqDate;
	}

	public void setReqDate(String value) {
		this.reqDate = value;
	}
}
