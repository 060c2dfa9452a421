/*
 * Builds the SOAP reply to a ping. init turns the incoming document's sender and receiver into the
 * reply's To and From, creates new conversation and message IDs, and refers back to the ping's
 * MESSAGE_ID. getInfo then reads three daemon-status records into a 3×4 parameter table and passes
 * the table and the header map to SWsdlToSoapMake. The call order is init, then getInfo. getInfo
 * calls getParams before getSoapEndPoint because the SOAP builder reads the filled params field.
 */
package g2b.client.messaging.webservice;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CConfigInfo;
import g2b.client.common.CDaemonMoniter;
import g2b.client.common.CLogging;
import g2b.client.common.CXmlCommonUtils;
import g2b.client.entity.CSysLogEntity;
import g2b.client.messaging.CMakeRandomNum;
import g2b.common.soap.SWsdlToSoapMake;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.jdom.Document;

public class CPongMsgWS {

	private CConfigInfo config;
	private String result = "";
	private String err_message = null;
	private CLogging log;
	private HashMap soapInfor;
	private Vector soap_endpoint;
	private SWsdlToSoapMake swtmk;

	public void init(HashMap docInfor) {

		config = new CConfigInfo();
		soapInfor = new HashMap();

		// Sender and receiver are swapped here, so the reply goes back to the party that sent the
		// ping.
		soapInfor.put("FromG2B", (String) docInfor.get("수신자ID"));
		soapInfor.put("ToG2B", (String) docInfor.get("송신자ID"));
		soapInfor.put("CPAId", (String) docInfor.get("CPA_ID"));
		// Conversation and message IDs come from two separate calls for the same ID, FromG2B,
		// which is the ping's receiver.
		soapInfor.put("ConversationId", CMakeRandomNum.getDocManagementNo((String) soapInfor.get("FromG2B"), ""));
		soapInfor.put("MessageId", CMakeRandomNum.getDocManagementNo((String) soapInfor.get("FromG2B"), ""));
		soapInfor.put("Timestamp", CCommonUtils.getXmlDate());
		soapInfor.put("RefToMessageId", (String) docInfor.get("MESSAGE_ID"));

		swtmk = new SWsdlToSoapMake();
		log = new CLogging("MESSAGING", "CPongMsgWS");
	}

	/**
	 * Rows are status records 0 to 2, and columns are the values at entity paths 0 to 3. The size
	 * is fixed, so getParams always reads exactly three records.
	 */
	private String[][] params = new String[3][4];

	public void getParams() throws Exception {

		CSysLogEntity sle = new CSysLogEntity();
		CDaemonMoniter dm = new CDaemonMoniter();

		try {

			Document entityDoc = dm.setDemonStatus();

			// The count returned here is not used; the loop below reads three records regardless.
			CXmlCommonUtils.getNodeNo(entityDoc, sle.getRootElement());

			for (int i = 0; i < 3; i++) {
				log.debug(i + "번째 파라미터 값 -----------------");
				params[i][0] = CXmlCommonUtils.getValues(entityDoc, sle.getPath(0), i);
				params[i][1] = CXmlCommonUtils.getValues(entityDoc, sle.getPath(1), i);
				params[i][2] = CXmlCommonUtils.getValues(entityDoc, sle.getPath(2), i);
				params[i][3] = CXmlCommonUtils.getValues(entityDoc, sle.getPath(3), i);

				log.debug(params[i][0]);
				log.debug(params[i][1]);
				log.debug(params[i][2]);
				log.debug(params[i][3]);
			}
		} catch (Exception e) {
			// The original cause is dropped, so callers only see this fixed message.
			throw new Exception("클라이언트 상태정보를 읽어오는데 실패하였습니다.");
		}

	}

	public Map getInfo(String org_no) throws Exception {

		getParams();
		getSoapEndPoint();
		// Only the first element of the builder's result vector is returned, under key "1/SOAP".
		result = (String) soap_endpoint.elementAt(0);

		log.debug("[CPongMsgWS]result : " + result);
		
		TreeMap resultMap = new TreeMap();
		resultMap.put("1/SOAP", result);
		return resultMap;

	}

	public void getSoapEndPoint() throws Exception {

		try {
			// The service name is the configured business key followed by ":PINGPO". Any builder
			// failure is logged with its cause and rethrown with a fixed message.
			soap_endpoint = swtmk.make("output", config.getBusinessKey() + ":PINGPO", params, soapInfor);
			log.info("SOAP 생성이 성공되었습니다.");

		} catch (Exception e) {
			log.error("SOAP 생성이 실패하였습니다. ");
			log.error(e, "");
			err_message = "SOAP 생성이 실패하였습니다.";
			throw new Exception(err_message);
		}
	}

}
