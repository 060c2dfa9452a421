/*
 * Builds acknowledgement and error SOAP responses to a received message by loading an XML template
 * from the WS_TMPL directory and writing values into it by XPath. Each make method first calls
 * _INIT to load a fresh document into SoapDoc. It then fills two parallel arrays of XPath
 * expressions and values, whose positions must match, and writes each pair through
 * CXmlCommUtil.PutValues before serializing. Message identity comes from the soapInfor map and
 * from a new document management number prefixed "Ack." or "Err.".
 */
package g2b.client.messaging;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CLogging;
import g2b.client.entity.CSoapEntity;

import java.util.HashMap;

import oracle.xml.parser.v2.XMLDocument;

public class CMakeResponse
{
	private String WS_TMPL = "";
	private String ACKTMPL = "";
	private String ERRTMPL = "";

	CCreateDom cd = null;
	CLogging log = null;
	CSoapEntity se = null;
	XMLDocument SoapDoc = null;

	public CMakeResponse()
	{

	}

	/**
	 * WS_TMPL is joined directly to the template file names, so it must end with a path separator.
	 * The no-argument constructor leaves all template paths empty.
	 */
	public CMakeResponse(String WS_TMPL)
	{
		this.WS_TMPL = WS_TMPL;
		ACKTMPL = new StringBuffer(WS_TMPL).append("soap_ack_template.xml").toString();
		ERRTMPL = new StringBuffer(WS_TMPL).append("soap_errlist_template.xml").toString();
		se = new CSoapEntity();
	}

	/**
	 * "A" loads the ack template and "E" the error-list template; any other type passes an empty
	 * path to CCreateDom. Load failures are rethrown with a prefixed message.
	 */
	private void _INIT(String type) throws Exception
	{
		String TEMPL = "";

		if (type.equals("A"))
		{
			TEMPL = ACKTMPL;
		} else if (type.equals("E"))
		{
			TEMPL = ERRTMPL;
		}

		try
		{
			cd = new CCreateDom();
			cd.setXMLDOMLoading(TEMPL);
			SoapDoc = cd.getXMLDocument();

		} catch (Exception e)
		{
			throw new Exception(new StringBuffer("SOAP DOCUMENT 로딩실패").append(
					e.getMessage()).toString());
		}
	}

	public String makeErrorSoap(HashMap soapInfor, String G2BSVID)
			throws Exception
	{
		int i = -1;
		String docNo = "";
		String errlisttempl = "";
		String ErrCode = "";
		String Severity = "";
		try
		{
			_INIT("E");
			String MessageId = (String) soapInfor.get("MESSAGE_ID");
			if (MessageId == null) MessageId = "";

			// The document number is the text after the last dot of MESSAGE_ID, so "X.Y.D100"
			// gives "D100". A missing MESSAGE_ID has already been turned into an empty string.
			if ((i = MessageId.lastIndexOf(".")) != -1)
			{
				docNo = MessageId.substring(i + 1);
			} else
			{
				docNo = "";
			}
			String docManagementNo = new StringBuffer("Err.").append(
					CMakeRandomNum.getDocManagementNo(G2BSVID, docNo)).toString();

			ErrCode = (String) soapInfor.get("에러코드");
			// 에러코드 118~123은 Warning, 그 외는 Error로 송부
			int eCode = Integer.parseInt(ErrCode);
			if (eCode >= 118 && eCode <= 123)                 
			    Severity = "Warning";
			else
			    Severity = "Error";

			// Thirteen paths, matched one to one with set below. The document management number
			// goes to both soapCommTag[5] and soapCommTag[8], and the severity text goes to
			// soapErrTag[1] and soapErrTag[3].
			String[] XpathInfo =
			{ CSoapEntity.soapCommTag[0][3], // 수신자eGIF뱅크ID
					CSoapEntity.soapCommTag[2][3], // 수신자업체ID
					CSoapEntity.soapCommTag[3][3], // 수신자업체유형
					CSoapEntity.soapCommTag[5][3], CSoapEntity.soapCommTag[8][3],
					CSoapEntity.soapCommTag[10][3],
					CSoapEntity.soapCommTag[9][3], CSoapEntity.soapErrTag[1][3],
					CSoapEntity.soapErrTag[2][3], CSoapEntity.soapErrTag[3][3],
					CSoapEntity.soapErrTag[4][3], CSoapEntity.soapErrTag[5][3],
					CSoapEntity.soapCommTag[11][3] };

			String[] set =
			{ G2BSVID, // 송수신자eGIF뱅크ID
					(String) soapInfor.get("송신자ID"), // 수신자대표업체ID
					(String) soapInfor.get("FROMTYPE"),

					docManagementNo, docManagementNo, CCommonUtils.getSoapTime(),
					

					MessageId, Severity, ErrCode, Severity,
					(String) soapInfor.get("에러위치"), // 에러위치
					(String) soapInfor.get("ERRDESCRIPTION"), 
					(String) soapInfor.get("DESCRIPTION") };
			for (int k = 0; k < XpathInfo.length; k++)
			{
				CXmlCommUtil.PutValues(SoapDoc, XpathInfo[k], CCommonUtils.isNullTrim(set[k]));
			}

			// A new CCreateDom serializes the filled document, while cd served only for loading
			// it.
			return new CCreateDom().toString(SoapDoc);

		} catch (Exception e)
		{
			throw new Exception(new StringBuffer("makeErrorSoap()생성오류 : ").append(
					e.getMessage()).toString());
		}
	}

	public String makeAckSoap(HashMap soapInfor, String G2BSVID)
			throws Exception
	{
		int i = -1;
		String docNo = "";
		try
		{
			_INIT("A");
			String MessageId = (String) soapInfor.get("MESSAGE_ID");
			System.out.println (new StringBuffer("[CMakeResponse] MessageId --------------- : ").append(MessageId).toString());
			// Unlike makeErrorSoap, this method does not default a null MESSAGE_ID, so lastIndexOf
			// throws and the method fails with its wrapped message.
			if ((i = MessageId.lastIndexOf(".")) != -1)
			{
				docNo = MessageId.substring(i + 1);
			} else
			{
				docNo = "";
			}
			String docManagementNo = new StringBuffer("Ack.").append(
					CMakeRandomNum.getDocManagementNo(G2BSVID, docNo)).toString();

			// Twelve values, in the order of the paths below. The received MESSAGE_ID and the
			// sender ID and type each appear twice, once for the common header nodes and once for
			// the ack nodes.
			String[] set =
			{
					G2BSVID, // 송수신자eGIF뱅크ID
					(String) soapInfor.get("송신자ID"), // 수신자대표업체ID
					(String) soapInfor.get("FROMTYPE"),

					docManagementNo,
					docManagementNo,
					CCommonUtils.getSoapTime(),
					
					MessageId,
					CCommonUtils.getSoapTime(),
					MessageId,
					(String) soapInfor.get("송신자ID"),
					(String) soapInfor.get("FROMTYPE"),
					(String) soapInfor.get("DESCRIPTION") };

			String[] XpathInfo =
			{ CSoapEntity.soapCommTag[0][3], // 수신자eGIF뱅크ID
					CSoapEntity.soapCommTag[2][3], // 수신자업체ID
					CSoapEntity.soapCommTag[3][3], // 수신자업체유형
					CSoapEntity.soapCommTag[5][3], CSoapEntity.soapCommTag[8][3],
					CSoapEntity.soapCommTag[10][3], CSoapEntity.soapCommTag[9][3],
					CSoapEntity.soapAckTag[0][3], CSoapEntity.soapAckTag[1][3],
					CSoapEntity.soapAckTag[2][3], CSoapEntity.soapAckTag[3][3],
					CSoapEntity.soapCommTag[11][3] };
			for (int k = 0 ; k < XpathInfo.length; k++)
            {
				System.out.println (new StringBuffer("SOAP node:").append(XpathInfo[k]).append(" value:").append(CCommonUtils.isNullTrim(set[k])).toString());				
			    CXmlCommUtil.PutValues(SoapDoc, XpathInfo[k], CCommonUtils.isNullTrim(set[k]));
			}
			return new CCreateDom().toString(SoapDoc);
		} catch (Exception e)
		{
			throw new Exception(new StringBuffer("makeAckSoap()생성오류 : ").append(
					e.getMessage()).toString());
		}

	}

}
