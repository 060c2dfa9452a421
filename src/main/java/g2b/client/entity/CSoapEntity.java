/*
 * Holds fixed tables of ebXML message-header fields, one row per field, each with a key, a label,
 * a required flag and an absolute XPath in column 3. Callers index rows by position and read
 * column 3 to get or set values through the XPath helpers. Reordering rows therefore changes which
 * node each caller reaches.
 */
package g2b.client.entity;

/**
 * ebXML 메시지헤더 2.0 SOAP 의 항목표.
 * 각 행은 {키, 설명, 필수여부(Y/N), 절대 XPath}. 접두어는 SOAP:, eb: (참조링크만 xlink:).
 * 행 번호는 호출자(CMakeResponse, CParseSoap, CDocSend, CSchemaInfoReq)가 고정해 쓴다.
 */
public class CSoapEntity {

	/**
	 * MessageHeader prefix for soapCommTag; SWsdlToSoapMake fills rows 0 to 10 of that table in
	 * order and leaves DESCRIPTION at row 11 untouched.
	 */
	private static final String MH = "/SOAP:Envelope/SOAP:Header/eb:MessageHeader";
	/**
	 * Acknowledgment rows address the receipt block; only the timestamp and referenced message id
	 * rows are marked required.
	 */
	private static final String ACK = "/SOAP:Envelope/SOAP:Header/eb:Acknowledgment";
	/**
	 * Rows with eb:Error in the path can match several errors, so a caller picks one by index; the
	 * first two rows address the list itself.
	 */
	private static final String ERR = "/SOAP:Envelope/SOAP:Header/eb:Errlist";

	/** 공통 메시지헤더 (12행) */
	public static String[][] soapCommTag = {
		{ "송신자ID",        "송신자 ID",       "Y", MH + "/eb:From/eb:PartyId" },
		{ "FROMTYPE",        "송신자 유형",     "Y", MH + "/eb:From/eb:PartyId/@eb:type" },
		{ "수신자ID",        "수신자 ID",       "Y", MH + "/eb:To/eb:PartyId" },
		{ "TOTYPE",          "수신자 유형",     "Y", MH + "/eb:To/eb:PartyId/@eb:type" },
		{ "CPA_ID",          "협정 ID",         "Y", MH + "/eb:CPAId" },
		{ "CONVERSATION_ID", "대화 ID",         "Y", MH + "/eb:ConversationId" },
		{ "SERVICE",         "서비스",          "Y", MH + "/eb:Service" },
		{ "PREACTION",       "액션(기능:문서코드)", "Y", MH + "/eb:Action" },
		{ "MESSAGE_ID",      "메시지 ID",       "Y", MH + "/eb:MessageData/eb:MessageId" },
		{ "REF_MESSAGE_ID",  "참조 메시지 ID",  "N", MH + "/eb:MessageData/eb:RefToMessageId" },
		{ "TIMESTAMP",       "생성일시",        "Y", MH + "/eb:MessageData/eb:Timestamp" },
		{ "DESCRIPTION",     "문서명",          "N", MH + "/eb:Description" }
	};

	/** 수신확인(Acknowledgment) */
	public static String[][] soapAckTag = {
		{ "ACKTIMESTAMP",    "수신확인 일시",        "Y", ACK + "/eb:Timestamp" },
		{ "ACKREFMESSAGEID", "수신확인 참조메시지ID", "Y", ACK + "/eb:RefToMessageId" },
		{ "ACKFROMID",       "수신확인 송신자ID",     "N", ACK + "/eb:From/eb:PartyId" },
		{ "ACKFROMTYPE",     "수신확인 송신자유형",   "N", ACK + "/eb:From/eb:PartyId/@eb:type" }
	};

	/** 오류목록(MessageError) */
	public static String[][] soapErrTag = {
		{ "ERRLIST",         "오류목록",      "N", ERR },
		{ "HIGHESTSEVERITY", "최고 심각도",   "N", ERR + "/@eb:highestSeverity" },
		{ "에러코드",        "오류코드",      "Y", ERR + "/eb:Error/@eb:errorCode" },
		{ "SEVERITY",        "심각도",        "Y", ERR + "/eb:Error/@eb:severity" },
		{ "에러위치",        "오류위치",      "N", ERR + "/eb:Error/@eb:location" },
		{ "ERRDESCRIPTION",  "오류내용",      "N", ERR + "/eb:Error/eb:Description" }
	};

	/** 본문 Manifest 의 첨부 참조 (설명은 "이름^파일") */
	public static String[][] soapBodyTag = {
		{ "REFERENCE",       "첨부참조",      "N", "/SOAP:Envelope/SOAP:Body/eb:Manifest/eb:Reference" },
		{ "REFERENCE_HREF",  "첨부 CID",      "N", "/SOAP:Envelope/SOAP:Body/eb:Manifest/eb:Reference/@xlink:href" },
		{ "REFERENCE_DESC",  "첨부설명",      "N", "/SOAP:Envelope/SOAP:Body/eb:Manifest/eb:Reference/eb:Description" }
	};
}
