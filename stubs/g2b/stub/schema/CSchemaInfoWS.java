package g2b.stub.schema;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CGetRootDir;
import g2b.client.messaging.CMakeRandomNum;
import g2b.client.messaging.CMsgException;
import g2b.common.soap.SWsdlToSoapMake;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for the central server's schema information service, which cannot be had.
 * CReqReceive calls it by the operation named in the schema WSDL. It answers, for a document
 * code, the XPath to sign or encrypt, the mode (S, E or A), the schema-check flag and the two
 * certificates, read from the data file HOME/schema/CODE.properties (keys xpath, mode,
 * schemaCheck, signCert, encCert; the certificates are PEM files named relative to HOME).
 */
public class CSchemaInfoWS {

	private HashMap soapInfor;

	/** 응답 헤더 : 요청의 수신자가 송신자가 된다 (CPongMsgWS 와 같이) */
	public void init(HashMap docInfor) {
		soapInfor = new HashMap();
		soapInfor.put("FromG2B", docInfor.get("수신자ID"));
		soapInfor.put("ToG2B", docInfor.get("송신자ID"));
		soapInfor.put("CPAId", docInfor.get("CPA_ID"));
		soapInfor.put("ConversationId", docInfor.get("CONVERSATION_ID"));
		soapInfor.put("MessageId", CMakeRandomNum.getDocManagementNo((String) docInfor.get("수신자ID"), ""));
		soapInfor.put("Timestamp", CCommonUtils.getSoapTime());
		soapInfor.put("RefToMessageId", docInfor.get("MESSAGE_ID"));
	}

	public Map getInfo(String docCode, String degree, String toID, String certifDiv) throws Exception {
		File data = new File(new StringBuffer(CGetRootDir.rootDir).append("schema/").append(docCode.toUpperCase()).append(".properties").toString());
		if (!data.isFile()) {
			throw new CMsgException(new StringBuffer(docCode).append(" 문서의 스키마 부가정보가 없습니다.").toString(), 121, "");
		}
		Properties prop = new Properties();
		FileInputStream in = new FileInputStream(data);
		prop.load(in);
		in.close();

		String[] values = { prop.getProperty("xpath", ""), prop.getProperty("mode", ""), prop.getProperty("schemaCheck", "N"),
				pem(prop.getProperty("signCert", "")), pem(prop.getProperty("encCert", "")) };
		TreeMap resultMap = new TreeMap();
		resultMap.put("1/SOAP", new SWsdlToSoapMake().make("output", "uddi:4k106p8p-79o5-3n91-04ln-442808pk10km", values, soapInfor).get(0));
		return resultMap;
	}

	private String pem(String path) {
		return path.length() == 0 ? "" : CCommonUtils.getNormalString(CGetRootDir.rootDir + path);
	}
}
