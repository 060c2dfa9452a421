/*
 * Produces the client version report as a string. CVersionSearchXml fills the body,
 * CMakeHeaderDetail adds header details from the map stored by init, and the document is
 * serialised raw in EUC-KR under key "2/XML". init must be called first, since getInfo logs
 * through and passes on what init stores. The orgNo argument is not used.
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

public class CVersionSearchWS {

	private HashMap soapInfor;
	private CLogging log;
	

	public void init(HashMap soapInfor) {
		
		this.soapInfor = soapInfor;
		this.log		  = new CLogging("MESSAGING", "CVersionSearchWS");
	}

	public Map getInfo(String orgNo) throws Exception {
		
		TreeMap resultMap = new TreeMap();
		
		CVersionSearchXml xml_data	= null;
		CMakeHeaderDetail xml_header	= null;
		Document xmlDoc		= null;
		// Raw format writes the document's whitespace unchanged, and the declared encoding is
		// EUC-KR.
		XMLOutputter outputter = new XMLOutputter(Format.getRawFormat().setEncoding("euc-kr"));

		xml_data	= new CVersionSearchXml();
		xml_header	= new CMakeHeaderDetail();

		// configure must come before xmlMake, which reads the paths and the logger that configure
		// sets.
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
