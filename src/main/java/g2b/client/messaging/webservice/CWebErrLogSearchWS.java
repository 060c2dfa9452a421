/*
 * Produces the error-log search reply as a string. The four search keys are handed to
 * CWebErrLogSearchXml, which builds the body, and CMakeHeaderDetail adds header details from the
 * map given to init. The result is serialised raw in EUC-KR under key "2/XML". init must run
 * first. Any CMsgException raised while the body is built, such as for an empty key or no match,
 * passes straight through to the caller.
 */
package g2b.client.messaging.webservice;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CLogging;
import g2b.client.messaging.CMakeHeaderDetail;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class CWebErrLogSearchWS {

	private HashMap soapInfor;
	private CLogging log;
	

	public void init(HashMap soapInfor) {
		
		this.soapInfor = soapInfor;
		this.log		  = new CLogging("MESSAGING", "CWebErrLogSearchWS");
	}

	public Map getInfo(String serviceKey, String bindingKey, String messageId, String reqDate) throws Exception {

		TreeMap resultMap = new TreeMap();
		
		log.debug("서비스키 : " + serviceKey);
		log.debug("바인딩키 : " + bindingKey);
		log.debug("메시지ID : " + messageId);
		log.debug("요청일시 : " + reqDate);

		CWebErrLogSearchXml xml_data	= null;
		CMakeHeaderDetail xml_header	= null;

		Document xmlDoc		= null;
		XMLOutputter outputter = new XMLOutputter(Format.getRawFormat().setEncoding("euc-kr"));

		xml_data	= new CWebErrLogSearchXml();
		
		
		// The keys are set before configure. configure does not touch them, so the order of these
		// two steps does not matter.
		xml_data.setServiceKey(serviceKey);
		xml_data.setBindingKey(bindingKey);
		xml_data.setMessageId(messageId);
		xml_data.setReqDate(reqDate);

		xml_header	= new CMakeHeaderDetail();

		xml_data.configure();
		log.info("XML생성 시작 : " + CCommonUtils.getXmlDate());
		// XML 본문 만들기
		xmlDoc = xml_data.xmlMake();
		log.info("XML생성 끝/header 시작 : " + CCommonUtils.getXmlDate());
		// XML 헤더 만들기
		xmlDoc = xml_header.setHeaderDetails(xmlDoc, soapInfor);
		log.info("getInfo끝(header 끝) : " + CCommonUtils.getXmlDate());
		
		resultMap.put("2/XML", outputter.outputString(xmlDoc));
		return resultMap;
	}

}
