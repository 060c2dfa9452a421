/*
 * Asks the server, over SOAP, for the extra settings of one document schema. The four-argument
 * constructor stores the document code, degree, receiver ID and certificate type, which getSoap
 * passes as SOAP parameters; configure builds the helpers that both constructors need.
 * getSchemaInfo builds the message header with getebHeader, makes the request SOAP, sends it
 * through HttpSender and reads five values from the reply into an array. A reply whose action is
 * MessageError, or a failure at any step, ends in an exception whose message starts with the
 * schema-info failure text.
 */
package g2b.client.messaging;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CConfigInfo;
import g2b.client.common.CLogging;
import g2b.client.common.CXmlCommonUtils;
import g2b.client.entity.CSoapEntity;
import g2b.common.soap.SWsdlToSoapMake;

import java.util.HashMap;
import java.util.TreeMap;
import java.util.Vector;

import org.jdom.Document;

/**
 *
 * 스키마 부가정보(구분, 스키마유효성검사, 사인, 암호화)를 가져옴
 *
 */
public class CSchemaInfoReq {

	private String docCode="";
	private String degree="";
	private String toID="";
	private String certifDiv="";
	/**
	 * smp starts as a plain CSndMsgPro that getSchemaInfo uses for getebHeader; HttpSender
	 * replaces it with an instance built for the request's action and keys.
	 */
	private CSndMsgPro smp;
	private SWsdlToSoapMake swtmk;
	private CConfigInfo cci;
	private CLogging log;

	/**
	*
	*Defaults
	*/
	public CSchemaInfoReq() {
		configure();
	}

	/**
	*
	*Constructor
	*@param docCode String 문서코드
	*@param degree String 차수
	*@param toID String 수신자 ID
	*@param certifDiv String 인증서 구분
	*/
	public CSchemaInfoReq(String docCode, String degree, String toID, String certifDiv) {
		this.docCode = docCode;
		this.degree = degree;
		this.toID = toID;  
		this.certifDiv = certifDiv;
		configure();
	}

	/**
	 * Both constructors call this; because it is public, calling it again replaces every helper,
	 * including the logger.
	 */
	public void configure() {
		smp=new CSndMsgPro();
		swtmk=new SWsdlToSoapMake();
		cci=new CConfigInfo();
		log = new CLogging("MESSAGING", "CSchemaInfoReq");
	}

	private Vector getSoap(HashMap hm) throws Exception {
		Vector reqSoap=new Vector();

		log.debug(new StringBuffer("G2B서버 ID").append(" - ").append("toId : ").append(this.toID).toString());

		// The parameters reach make in this order: document code, degree, receiver ID, certificate
		// type.
		String[] params={this.docCode, this.degree, this.toID, this.certifDiv};

		try{
			// HttpSender reads the returned vector by position: SOAP text, endpoint, then the
			// service and binding keys.
			reqSoap=swtmk.make("input", "uddi:4k106p8p-79o5-3n91-04ln-442808pk10km", params, hm);
			log.debug("[CCertifReq] getSoap : SOAP생성에 성공하였습니다.");
		} catch (Exception e) {
			log.error(e,"");
			// The underlying cause is logged here and replaced by a fixed message, so callers see
			// only that text.
			throw new Exception("요청 SOAP생성에 실패하였습니다.");
		}
		return reqSoap;
	}

	private String HttpSender(Vector soap_endpoint) throws Exception {
		//----------------------------
		// 2.Http 송신 및 수신 처리
		//----------------------------
		log.debug(new StringBuffer("송신").append(" : ").append(CCommonUtils.getXmlDate()).toString());

		String soap="";
		String endpoint="";
		String svrKey="";
		String bndKey="";
		TreeMap result=null;

		// A vector with fewer than two elements leaves all four values empty.
		if(soap_endpoint.size()>=2){
			soap=(String)soap_endpoint.elementAt(0);
			endpoint=(String)soap_endpoint.elementAt(1);
			svrKey=(String)soap_endpoint.elementAt(2);
			bndKey=(String)soap_endpoint.elementAt(3);
		}

		try {
			Document soapDoc=CXmlCommonUtils.getDocument(soap);
			// The action name comes from the SOAP text itself: the six characters after the first
			// colon, upper-cased; for example, "g2b:Schema01" gives "SCHEMA". A shorter value
			// throws and is reported as an HTTP failure.
			String act=CXmlCommonUtils.getValues(soapDoc, CSoapEntity.soapCommTag[7][3]);
			act=act.substring(act.indexOf(":")+1, act.indexOf(":")+7);
		
			smp = new CSndMsgPro(act.toUpperCase(), svrKey, bndKey);	
			result=(TreeMap)smp.sndProcess(soap, endpoint);
			// Only the part keyed "1/SOAP" in the reply map is returned; the other parts are
			// dropped.
			String resultStr=(String)result.get("1/SOAP");
			log.debug(new StringBuffer("수신").append(" : ").append(CCommonUtils.getXmlDate()).toString());
			log.debug("HTTP 송신/수신이 성공되었습니다.");
			return resultStr;
		}catch (Exception e) {
			e.printStackTrace();
			log.error(e, "");
			throw new Exception("HTTP 송신/수신이 실패하였습니다.");
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	//부가정보를 가져옴
	//input : fromId - 나라장터 ID(사업자등록번호), toId : 요청자정보(사업자등록번호)
	//return : String[5] - ["0"] : 문서내용, ["1"] : 구분, ["2"] : 스키마유효성검사, ["3"]:사인, ["4"] : 암호화, exception
	//------------------------------------------------------------------------------------------------------------------
	public String[] getSchemaInfo(String fromId, String toId) throws Exception {
		// The slots hold, in order: 0 the XMLXPATH text, 1 the kind, 2 the schema-validation flag,
		// 3 the signing certificate and 4 the encryption certificate.
		String[] returnVal = new String[5];

		try{
			log.debug(new StringBuffer("[CSchemaInfoReq]").append("fromId : ").append(fromId).toString());
			log.debug(new StringBuffer("[CSchemaInfoReq]").append("toId : ").append(toId).toString());

			// The header goes from fromId to the configured server ID; toId is only logged, and
			// the SOAP receiver comes from the toID field set by the constructor.
			String cptoID = cci.getServerID();
			log.debug(new StringBuffer("서버ID ").append(" : ").append(cptoID).toString());
			
			//----------------------------
			// 0. 전문문서(MessageHeader) 세팅
			//----------------------------
			HashMap hm=smp.getebHeader(fromId, cptoID);
			//----------------------------
			// 1. SOAP 생성.
			//----------------------------
			Vector reqSoap=getSoap(hm);
			String result=HttpSender(reqSoap);
			log.debug(new StringBuffer("결과문서").append(" : ").append(result).toString());
			Document schemaDoc=CXmlCommonUtils.getDocument(result);
			String action=CXmlCommonUtils.getValues(schemaDoc, "/SOAP:Envelope/SOAP:Header/eb:MessageHeader/eb:Action");
			// A MessageError reply becomes an exception carrying its error description, which the
			// catch below prefixes with the failure text.
			if(action.equals("MessageError")){
				throw new Exception(CXmlCommonUtils.getValues(schemaDoc,"/SOAP:Envelope/SOAP:Header/eb:Errlist/eb:Error/eb:Description"));    
			}else{
				returnVal[0] = CXmlCommonUtils.getValues(schemaDoc,"/SOAP:Envelope/SOAP:Body/g2b:Response/g2b:XMLXPATH");
				returnVal[1] = CXmlCommonUtils.getValues(schemaDoc,"/SOAP:Envelope/SOAP:Body/g2b:Response/g2b:구분");
				returnVal[2] = CXmlCommonUtils.getValues(schemaDoc,"/SOAP:Envelope/SOAP:Body/g2b:Response/g2b:스키마유효성검사");
				returnVal[3] = CXmlCommonUtils.getValues(schemaDoc,"/SOAP:Envelope/SOAP:Body/g2b:Response/g2b:전자서명인증서");
				returnVal[4] = CXmlCommonUtils.getValues(schemaDoc,"/SOAP:Envelope/SOAP:Body/g2b:Response/g2b:암호화인증서");

				return returnVal;
			}
		}catch (Exception e) {
			log.error(e,"");
			// Every failure is wrapped again here, including those already worded by getSoap and
			// HttpSender, so the final message joins both texts.
			throw new Exception(new StringBuffer().append("스키마 부가정보를 얻어오는데 실패하였습니다. : ").append(e.getMessage()).toString());
		}
	}
}
