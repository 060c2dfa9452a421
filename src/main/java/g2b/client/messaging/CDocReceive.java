package g2b.client.messaging;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CConfigInfo;
import g2b.client.common.CLogging;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * 문서 중계 수신 servlet (수신class)
 * 1) 설명 : 문서 중계 수신 servlet정의한다.
 */

public class CDocReceive extends HttpServlet 
{
	private final static int ACK = 10000;
	private final static int ERROR = 20000;
	private final static int XML = 30000;

	/** logging 객체 */
    private CLogging LOG = null;
    /** property 객체 */
	private CConfigInfo CONFIG = null;
	/** 메시지 공통 처리 객체 */
	private CRcvMsgPro  MSGP = null;
	/** logCODE 저장 */
    private String logKey = "RCVDOC";
    /** 서비스 기관구분ID 저장 */
	private String G2BID = "";
	/** 수신문서 저장경로 */
	private String WS_DOC = "";
    /** 고유키 값 저장 */
    private String ReqUnikey = "";
	/** 수신xml schema체크 여부 */
	private String isSchemaAll = "";	
	/** 요청문서 유효성 schema검증 여부 */
	private boolean isSchemaReq = false;
	/** 제공 xml validation 체크 유무 */	
	private boolean isSchemaRes = false;
	/** 전자서명 검사여부 */
	private String isSigRule = "M";
	/** Response 상태로 저장 */
	private String resultTo = "N"; /** N:최초값, A:ACK, E:ERR */	
	/** 수신전문 및 응답 인코딩 (UTF-8 또는 EUC-KR) */
	private String inputEncoding = "";
	
	/**
	 * 초기화 프로세서
	 * 1) 설명 : 초기화 프로세서로 다음의 처리를 수행한다.
     * <pre>
     *  - 프로퍼티파일 셋팅
     * </pre>
	 */
	public void init(ServletConfig config)	throws ServletException 
	{
		super.init(config);
		try
		{
			CONFIG = new CConfigInfo();
			WS_DOC = CONFIG.getBackPath();
			G2BID = CONFIG.getUserID();
			this.isSchemaAll = "N";
		}
		catch (Exception e)
		{
			throw new ServletException(e);
		}
	}

	/**
	 * 소멸자 
	 * 1) 설명 : 소멸자
	 */
	public void destroy() 
	{
		super.destroy();
	}

	/**
	 * HttpServlet  method overide
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
	{
		this.doDocReceive(req, res);
	}	

	/**
	 * HttpServlet  method overide
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
	{
		this.doDocReceive(req, res);
	}

	/**
	 * HttpServlet  method overide
	 */
    public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
    {
		// Overriding service sends every request straight here, so HttpServlet's own dispatch to
		// doGet/doPost is skipped and all HTTP methods are handled alike.
		this.doDocReceive(req, res);
    }

	/**
	 * 문서수신중계시스템 문서 중계 수신 servlet
	 * 1) 설명 : 문서 중계 수신 servlet
	 * @param req - 수신 요청
	 * @param res - 응답
	 */
	public synchronized void doDocReceive(HttpServletRequest req, HttpServletResponse res)	throws ServletException, IOException 
	{
        /** 처리결과 */
        String result="";
        /** HTTP response 의 Content-type 값을 지정하기 위해  사용 */
        String responseContype="";
		/** 수신문서정보 저장 Hashmap 객체 */
		HashMap docInfor = new HashMap();
        /** inputstream 수신파일 저장 */
        InputStream in 	= req.getInputStream(); 
        /** outputstream  처리결과  저장 */
        OutputStream out = res.getOutputStream(); 

		// LOG, MSGP, ReqUnikey, inputEncoding and resultTo are servlet fields. The synchronized
		// method keeps them to one request at a time.
		try
		{
            /** unique Id생성 */
            ReqUnikey = CCommonUtils.getFileName("R");
            System.out.println("[CDocReceive]ReqUnikey : " + ReqUnikey );

            LOG = new CLogging(logKey, ReqUnikey);

            /** MIME encoding 설정 */        
            inputEncoding= "";
            /** Response 상태 : 요청마다 최초값(N)에서 시작 */
            resultTo = "N";
            /** 메시지 공통 처리 객체 instance 생성, inputEncoding: 수신전문 인코딩 */
            MSGP = new CRcvMsgPro(logKey, ReqUnikey, inputEncoding);        
		}
		catch (Exception e)
		{
			// This throws before any reply is written, so the client gets the container's error
			// response, not an ERROR message.
			System.out.println("=CDocReceive [doDocReceive()] err 1 ===================");
			System.out.println("errmsg===> " + e.toString());
			throw new ServletException(e);
		}		
        try
        {
            LOG.info("[CDocReceive]=================================[START]" + CCommonUtils.getXmlDate() +"]");
            docInfor.put("요청URI", req.getRequestURI());
            /** 요청문서 고유키 */
            docInfor.put("요청문서", ReqUnikey);
            docInfor.put("SCHEMA", logKey);
            LOG.info("요청문서 : " + (String)docInfor.get("요청문서"));
            /** 요청일시 */
            docInfor.put("요청일시", CCommonUtils.getDateTime());
            LOG.debug("요청일시 : " + (String)docInfor.get("요청일시"));
            /** 처리 STATUS 기본값 F:Fail */
            docInfor.put("STATUS", "F");  
            /** 제공문서 저장*/
            docInfor.put("제공문서", CCommonUtils.getFileName("S"));         
        	LOG.info("[CDocReceive] 제공문서 : " + docInfor.get("제공문서"));
        	/** 요청받은 해더의  Content-Type 내용*/
        	String contentType = (req.getHeader("Content-Type")==null) ? "":req.getHeader("Content-Type");
			docInfor.put("CONTENTTYPE", contentType);
			// Any Content-Type containing "UTF-8", in any case, selects UTF-8. Anything else,
			// including a missing header, selects EUC-KR.
			if(contentType.toUpperCase().indexOf("UTF-8") >= 0){
				inputEncoding = "UTF-8";
			}else{
				inputEncoding = "EUC-KR";
			}
			/** mime boundary 설정 */
            docInfor.put("BOUNDARY", CMakeRandomNum.getBoundary());
            LOG.debug("mime boundary:" + (String)docInfor.get("BOUNDARY"));
            /** 승인서 생성 헤더 설정 */
            responseContype = "multipart/related; boundary=\"" + (String)docInfor.get("BOUNDARY") +"\"; type=\"text/xml\"; start=\"g2bsoapheader@g2b.go.kr\"";  
            // The boundary in this header is the same BOUNDARY value kept in docInfor for building
            // the reply body.
            res.setContentType(responseContype); 
			

            /** 메시지 공통처리 전 */
            LOG.info("[CDocReceive] 메시지공통처리전 [" + CCommonUtils.getXmlDate() +"]");
            /** 수신문서 공통처리 수행 */
            String rtnEncoding = MSGP.comProcess(isSchemaAll, isSchemaReq, in, docInfor);		
    		// The encoding returned by comProcess replaces the header-based guess. It is used for
    		// the reply and for the saved response file.
    		inputEncoding = rtnEncoding;
            /** 메시지 공통처리 후 */
            LOG.info("[CDocReceive] 메시지공통처리후 [" + CCommonUtils.getXmlDate() +"]");
            LOG.info("[CDocReceive] 문서코드 : " + (String)docInfor.get("문서코드") + ", rtnEncoding=" + rtnEncoding);
			
            /** 문서코드로 제공문서 고유키 갱신 */
            String unikey = CCommonUtils.getFileName((String)docInfor.get("문서코드"),"S"); 
            docInfor.put("제공문서", unikey);
            
            /** 요청성공시 처리결과(제공문서) 리턴 */        		
			result = MSGP.responseMsg(ACK, docInfor, 0);			
			resultTo = "A";
			// STATUS starts as "F" and becomes "N" only once the ACK reply is built. Error paths
			// leave it "F".
			docInfor.put("STATUS", "N");

        }
        catch (CMsgException ex)
        {
			System.out.println("=CDocReceive [doDocReceive()] err 2 ===================");
			System.out.println("errmsg===> " + ex.toString());
			docInfor.put("에러코드", Integer.toString(ex.getSeq()));  
            docInfor.put("ERRDESCRIPTION", ex.getMessage()); 
	        docInfor.put("에러위치", ex.getLocation());
            try
            {
               	result = MSGP.responseMsg(ERROR , docInfor, 0); /** 에러 */
              	MSGP.toLogProcess("E", docInfor);  //TRX 저장
				resultTo = "E";
            }
			catch (Exception e)
			{ 
                LOG.error("[CDocReceive] responseMsg() Exception"+ CCommonUtils.null2zero(e.getMessage()).trim());
					System.out.println("=CDocReceive [doDocReceive()] err 2 ===================");
					System.out.println("errmsg===> " + e.toString());
            }
        }
        catch (Exception ex)
        {
			System.out.println("=CDocReceive [doDocReceive()] err 3 ===================");
			System.out.println("errmsg===> " + ex.toString());
            LOG.error(ex, "CDocReceive unknown Exception"); 
            // Every failure that is not a CMsgException reports the fixed code 114 with a generic
            // description.
            docInfor.put("에러코드", Integer.toString(114));  
            docInfor.put("ERRDESCRIPTION", "알수 없는 오류입니다");
	        docInfor.put("에러위치", "");
            try
            {
		        result = MSGP.responseMsg(ERROR , docInfor, 0); 
              	MSGP.toLogProcess("E", docInfor);  //TRX 저장
				resultTo = "E";             
            }
			catch (Exception e)
			{
                LOG.error("[CDocReceive] responseMsg() Exception"+ CCommonUtils.null2zero(e.getMessage()).trim());
				System.out.println("=CDocReceive [doDocReceive()] err 4 ===================");
				System.out.println("errmsg===> " + e.toString());
            }         
        }
        finally
        {
            /** 처리결과 응답 전달하기 */
	        PrintWriter outFin = new PrintWriter(new OutputStreamWriter(out, inputEncoding));
			outFin.print(result);
			outFin.flush();
			if(outFin != null) outFin.close();
			if(out    != null) out.close();			
		    /** ACK/ERR 응답인 경우 별개의 파일 생성(Response) */  
		    try
		    {
				String unikey = (String)docInfor.get("제공문서");	
				String resPath = CCommonUtils.getMimePath(unikey) + unikey;

    			// The response file is written only after an ACK or ERROR reply was built.
    			if(resultTo.equals("N") == false)
    			{
	                /** 응답문서 파일 저장 (쓰기가 실패해도 파일은 닫힌다) */
					try(BufferedWriter outfile=new BufferedWriter(
												 new OutputStreamWriter(
												 new FileOutputStream(resPath), inputEncoding))){
						// A Content-Type header and blank line come before the body, so the file
						// is a complete MIME message for parseMime.
						outfile.write("Content-Type: " + responseContype + CConfigInfo.CRLF + CConfigInfo.CRLF);
						outfile.write(result);
						outfile.flush();
						outfile.close();
					}catch(Exception e){LOG.info("CDocReceive Res File Writer error != " + e.toString());}
	
				}				
	            // This runs after the reply has been sent and closed, so failures here cannot
	            // change what the client received.
	            try{	
					/** tx 정보 저장 */
		            MSGP.toLogProcess("I", docInfor);		
		            /** mime 문서 분해 */
		            docInfor.remove("MIMES");
					MSGP.parseMime(docInfor, unikey);	

				}catch (Exception e) {
					LOG.error("Response 처리 실패" + e.getMessage());
				}
		    }
			catch (Exception e)
			{
				System.out.println("=CDocReceive [doDocReceive()] final err  ===================");
				System.out.println("errmsg===> " + e.toString());
	            LOG.error(e,"");
	        }
	        docInfor=null;
			LOG.info("[CDocReceive] 완료=======================================[END]" + CCommonUtils.getXmlDate() +"]");
        }
	}
    
}
