/*
 * Receives a message over HTTP, hands it to a CRcvMsgPro instance and writes back a
 * multipart/related reply. init reads configuration once, and every GET or POST then runs service.
 * service builds a per-request docInfor map holding the request URI, the key, the date, the
 * content type and a fresh MIME boundary. That map is passed in turn to comProcess, analyzComReq
 * and envelope, which together produce the reply text. On a CMsgException or any other exception,
 * the map is filled with error details and responseMsg builds an error reply instead; the finally
 * block then logs the exchange and writes the reply text.
 */
package g2b.client.messaging;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CConfigInfo;
import g2b.client.common.CLogging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CReqReceive extends HttpServlet {
	/**
	 * Message-kind codes for responseMsg; service passes ERROR whenever it builds an error reply.
	 */
	private static final int ACK            = 10000;
	private static final int ERROR          = 20000;
	private static final int XML            = 30000;

	/**
	 * These fields are set in init and read by every request, because the container shares one
	 * servlet instance; isSchemaAll is fixed to "N" there and is passed, with isSchemaReq still
	 * false, to comProcess and envelope.
	 */
	private CConfigInfo CONFIG=null;

	private String logKey="RCVREQ";
	private String G2BID="";
	private String WS_DOC="";
	private String isSchemaAll="";
	private boolean isSchemaReq=false;

	/**Initialize global variables
	 */
	public void init( ServletConfig config ) throws ServletException {
		// super.init must run first so the servlet keeps its config; any configuration failure is
		// rethrown as ServletException, which stops the servlet from being put into service.
		super.init(config);
		try {
			CONFIG=new CConfigInfo();
			WS_DOC=CONFIG.getBackPath();
			G2BID=CONFIG.getUserID();
			isSchemaAll="N";
		}catch( Exception e ) {
				throw new ServletException(e);
		}
	}

	/**Clean up resources
	 */
	public void destroy() {
		super.destroy();
	}

	/**Entry point
	 */
	public void doGet( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException{
		// GET and POST both end in the same service method, so the HTTP method does not change how
		// a request is handled.
		service(req, res);
	}

	public void doPost( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException{
		service(req, res);
	}

	//****************************************************************************************************
	// METHOD NAME : service(HttpServletRequest req, HttpServletResponse res)
	// 기      능 : 요청 수신 및 응답처리
	//****************************************************************************************************
	public void service( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException {
		// docInfor carries all the state of one exchange between the steps and the error handlers;
		// STATUS starts at "F" and becomes "N" only once envelope has returned.
		HashMap docInfor=new HashMap();
		InputStream in=req.getInputStream();
		OutputStream out=res.getOutputStream();
		String result="";
		String responseContype="";
		// 요청마다 따로 가지는 키, 로그, 메시지처리 객체, 응답상태 (servlet 하나를 여러 요청이 함께 쓴다)
		CLogging LOG=null;
		CRcvMsgPro MSGP=null;
		String ReqUnikey="";
		// resultTo turns to "E" once an error reply has been built and logged with
		// toLogProcess("E"), so the finally block skips the "I" log and the exchange is not logged
		// twice.
		String resultTo="N";

		try {
			//----------------------------
			// 1. 요청문서 관리번호 생성 및 로그생성
			//----------------------------
			// A fresh "R" key is made for every request and shared by the log and the message
			// processor. If this block fails, a ServletException leaves before the main try, so
			// nothing is written to the response body.
			ReqUnikey=CCommonUtils.getFileName("R");
			LOG=new CLogging(logKey, ReqUnikey);
			MSGP=new CRcvMsgPro(logKey, ReqUnikey);
		}catch(Exception e) {
			throw new ServletException(e);
		}

		try { //main try
			//----------------------------
			// system log there
			//----------------------------
			LOG.info(new StringBuffer("[CReqReceive]").append("=================================[START]").append(CCommonUtils.getXmlDate()).append("]").toString());

			//------------------------------------------------------------------------------------------------------------------------------------
			// 2. 거래문서정보 생성
			//------------------------------------------------------------------------------------------------------------------------------------
			docInfor.put("요청URI", req.getRequestURI());
			docInfor.put("요청문서", ReqUnikey);
			docInfor.put("차수", "1");
			LOG.info(new StringBuffer("요청문서").append((String)docInfor.get("요청문서")).toString());

			//3. 요청거래 일시 생성
			docInfor.put("요청일시", CCommonUtils.getDateTime());	
			LOG.debug(new StringBuffer("요청일시").append((String)docInfor.get("요청일시")).toString());

			//4. 거래문서 정상형식여부상태
			docInfor.put("STATUS","F");

			//5. 거래문서 정보정의(contentType, mime:boundary구조 정의)
			String contentType=null==req.getHeader("Content-Type")?"":req.getHeader("Content-Type");
			docInfor.put("CONTENTTYPE",contentType);

			// The boundary is made per request and stored in docInfor, which is passed to
			// comProcess, envelope and responseMsg; the header is set from it before processing,
			// so error replies go out under the same multipart type.
			docInfor.put("BOUNDARY", CMakeRandomNum.getBoundary());
			LOG.debug(new StringBuffer("mime boundary:").append((String)docInfor.get("BOUNDARY")).toString());

			responseContype= new StringBuffer()
					.append("multipart/related; boundary=\"")
					.append((String)docInfor.get("BOUNDARY"))
					.append("\"; type=\"text/xml\"; start=\"g2bsoapheader@g2b.go.kr\"")
					.toString();
			res.setContentType(responseContype);

			//6. 최초요청문서 정상여부, 거래문서정보(docInfor), mime:mime데이터(attach file MimeSOAP) in CRcvMsgPro
			LOG.info(new StringBuffer("[CReqReceive]").append(" 메시지공통처리전 [").append(CCommonUtils.getXmlDate()).append("]").toString());
			// comProcess gets the raw request stream and docInfor; nothing is taken from its
			// return, so whatever it learns must travel in docInfor to analyzComReq.
			MSGP.comProcess(isSchemaAll, isSchemaReq, in, docInfor);
			LOG.info(new StringBuffer("[CReqReceive]").append(" 메시지공통처리후 [").append(CCommonUtils.getXmlDate()).append("]").toString());

			//------------------------------------------------------------------------------------------------------------------------------------
			// 7. 응답 MIME 생성
			//	  if(etc mime data)->(reqMimeList)
			//	  if((SOAP data)->(SOAP:Envelope)->(breakMessage)
			//	  [SOAP request message break->MIME request message mapping], [doc code mapping]
			//------------------------------------------------------------------------------------------------------------------------------------
			Map resMimeList=MSGP.analyzComReq(docInfor);

			LOG.info(new StringBuffer("[CReqReceive]").append("SOAP BODY 처리후[").append(CCommonUtils.getXmlDate()).append("]").toString());
			LOG.info(new StringBuffer("[CReqReceive]").append(" MIME생성전[").append(CCommonUtils.getXmlDate()).append("]").toString());
			// make mime
			// envelope(응답문서목록, 거래문서정보)
			result = MSGP.envelope(resMimeList, docInfor, isSchemaAll);
			LOG.info(new StringBuffer("[CReqReceive]").append(" MIME생성후 [").append(CCommonUtils.getXmlDate()).append("]").toString());

			docInfor.put("STATUS","N");
		}catch(CMsgException me) {
			// The error details come from the exception itself: its sequence number becomes the
			// code, together with its message and its location.
			docInfor.put("에러코드", Integer.toString(me.getSeq()));
			docInfor.put("ERRDESCRIPTION", me.getMessage());
			docInfor.put("에러위치", me.getLocation());
			try{
			  // When there is no provided-document key yet but the document code is known, a key
			  // is generated from that code with "S" so the error reply and its log carry one; if
			  // neither is present, the reply is built without it.
			  if((String)docInfor.get("제공문서")==null){
			    //제공문서가 없으니.
			    if((String)docInfor.get("문서코드")!=null){
			      String unikey=CCommonUtils.getFileName((String)docInfor.get("문서코드"),"S");
				docInfor.put("제공문서", unikey);
			      }
			    }
			    result=MSGP.responseMsg(ERROR, docInfor, 0);
					
			  MSGP.toLogProcess("E", docInfor);
				resultTo="E";
			}catch(Exception ee) {
					// A failure while building the error reply is only logged; result then stays
					// empty, because envelope never returned, and the client gets an empty body.
					LOG.error(new StringBuffer("[CReqReceive] responseMsg() Exception").append(ee.getMessage()).toString());
			}
		}catch(Exception e) {
			LOG.error(e,"CReqReceive unknown Exception");
			// Any exception other than CMsgException is reported with the fixed code 114, a
			// generic message and an empty location, then handled the same way as a message error.
			docInfor.put("에러코드", Integer.toString(114));
			docInfor.put("ERRDESCRIPTION", "알수 없는 오류입니다");
			docInfor.put("에러위치", "");
			
			try{
			    if((String)docInfor.get("제공문서")==null){
			      //제공문서가 없으니.
			      if((String)docInfor.get("문서코드")!=null){
			        String unikey=CCommonUtils.getFileName((String)docInfor.get("문서코드"),"S");
					docInfor.put("제공문서", unikey);
			      }
			    }

			    result=MSGP.responseMsg(ERROR, docInfor, 0);
				
			  MSGP.toLogProcess("E", docInfor);
			
				resultTo="E";
			}catch(Exception ee) {
				LOG.error(new StringBuffer("[CReqReceive] responseMsg() Exception").append(ee.getMessage()).toString());
			}
		}finally {
			try {	//responseProcess try
				try {
					//----------------------------
					// response
					// 거래문서 로그처리
					//----------------------------
					docInfor.remove("MIMES");
					if(!resultTo.equals("E")) {
						MSGP.toLogProcess("I", docInfor);
					}
				}catch(CMsgException me2) {
					docInfor.put("에러코드", Integer.toString(me2.getSeq()));
					docInfor.put("ERRDESCRIPTION", me2.getMessage());
					docInfor.put("에러위치", me2.getLocation());
					// If the success log itself raises a message error, the reply already built is
					// replaced by an error reply even though processing succeeded.
					result=MSGP.responseMsg(ERROR, docInfor, 0);
				}catch(Exception e2) {
					LOG.error(new StringBuffer("Response 처리 실패").append(e2.getMessage()).toString());
				}
			}catch(Exception e2) {
				LOG.error(e2,"");
			}
			// Whatever result holds is written here, even an empty string; getBytes without an
			// argument encodes it with the platform default charset.
			out.write(result.getBytes());
			out.flush();
			if(out != null)out.close();
			docInfor=null;
			LOG.info(new StringBuffer("[CReqReceive]").append(" 완료=======================================[END]").append(CCommonUtils.getXmlDate()).append("]").toString());
		}
	}
}
