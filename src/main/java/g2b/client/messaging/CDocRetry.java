package g2b.client.messaging;

import g2b.client.common.CConfigInfo;
import g2b.client.common.CLogging;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 문서 재송신 클래스
 * 전문 재송신 요청시 자동으로 정해진 횟수만큼 전문을 재송신한다.<br>
 * <br>1) 설명 : 전문 재송신 처리 클래스<br>
 *
 */

public class CDocRetry	{
	
        /** 스키마업무구분코드 명칭 */
		private String logCODE = "";
		/** 요청 고유키 값 */
		private String ReqUnikey = "";
		/** 재송신 최대횟수 */
	    private int maxRetry = 3;
	    /** 재송신 횟수*/
	    private int cntRetry = 0;
        /** HTTP CLIENT TIMEOUT */
		private int HTTP_CLIENT_TIMEOUT = 408;
        /** return httpCode 값 */
		private int httpCode = 0;
        /** 마지막 응답의 Content-Type (boundary) */
		private String contentType = null;
		/** clsss - CConfigInfo */
		private CConfigInfo CONFIG = null;
		/** 로그객체 */
	    private CLogging log = null;

	/**
	 * 생성자
	 * <br>1) 설명 : 생성자<br>
	 */
	public CDocRetry()	{}

	/**
	 * 생성자
	 * @param schemaCODE - 스키마업무구분코드 명칭
	 * @param ReqUnikey - 요청 고유키 값
	 * <br>1) return : void<br>
	 */
	public CDocRetry(String schemaCODE, String ReqUnikey)	{
		// Only this constructor creates log and CONFIG; the no-argument one leaves both null.
		this.logCODE = schemaCODE;
		this.ReqUnikey = ReqUnikey;
		CONFIG = new CConfigInfo();
	    log = new CLogging(logCODE, ReqUnikey);
	}

	/**
	* 재송신 횟수 얻기
	* <br>1) 설명 : 재송신 횟수 얻기<br>
	* @return int - 재송신 횟수
	*/
    public int getRetry()   {
    	return this.cntRetry;
    }	

	/**
	* 마지막 응답의 Content-Type 얻기 : 받은 MIME 을 저장할 때 그 boundary 로 파싱한다.
	* @return String - Content-Type
	*/
    public String getContentType()   {
    	return this.contentType;
    }

	/**
	 * 전문문서 재송신 method
	 * <br>1) 설명 : 전문문서 재송신 method<br>
	 * @param endpoint String : url(end point)
	 * @param sendString String : 전송문서
	 * @return InputStream : 재송신 결과값 InputStream
	 * @throws Exception
	 */
    public InputStream retry(String endpoint, String sendString) throws Exception    {
		InputStream in = null;   
		// 모든 재송신이 실패하거나 연결 중 예외가 나면 예외를 던진다 : 실패를 성공과 구별할 수 있다.
		this.cntRetry = 0;
		try{
			try{
			       /** 재송신 max 횟수 만큼 loop 실행 */
				   do
				   {
					   /** taget URL 호출 송신 */		 
					   in = httpConn(endpoint, sendString);
					   /** 송수신 결과 확인 httpCode 200(성공)시 loop 종료 */
					   if(this.httpCode == 200) break;
					   /** 실패시 재송신 */
					   this.cntRetry++;
				   }
				   while(cntRetry < maxRetry);
				   
				   // With maxRetry 3 and no HTTP 200, httpConn is called 3 times and cntRetry ends
				   // at 3.
				   if(cntRetry == maxRetry)
				   {
						throw new Exception("재송신 시도횟수[" + cntRetry + "] httpCode:" + httpCode);
				   }
				   return in;
			}catch(Exception e){ 
				throw new Exception(e.getMessage().trim()); 
			}
		}catch(Throwable e){
			/** 예외는 호출자에게 전파한다 */
			throw new Exception(e.getMessage());
		}
    }

	/**
	 * 수신문서 전송 method
	 * <br>1) 설명 : 수신문서 전송 method<br>
	 * @param endpoint String : url(end point)
	 * @param sendString String : 전송문서
	 * @return InputStream : 수신문서 입력InputStream
	 * @throws Exception
	 */
    private InputStream httpConn(String endpoint, String sendString) throws Exception    {
         // 200 이 아니면 응답 스트림을 읽지 않는다 : 4xx/5xx 에서도 getInputStream 의 예외 없이 다시 보낸다.
         HttpURLConnection conn = null;
         try {               
				  /** taget URL */
			      URL targetURL = new URL(endpoint);
				  /** 타켓URL에 대한 connection 생성 */
        		  conn = (HttpURLConnection)targetURL.openConnection();
				  /** 송신 해더 설정 */
				  // 보낼 MIME 은 "--" + boundary 줄로 시작한다 : 그 boundary 를 헤더에 싣는다.
				  conn.setRequestProperty("Content-Type", "multipart/related; boundary=\"" + sendString.substring(2, sendString.indexOf("\r\n")) + "\"; type=\"text/xml\"; start=\"g2bsoapheader@g2b.go.kr\"");
				  /** 출력 스트림을 설정하는 메서드 */
				  conn.setDoOutput(true);
				  /** 입력 스트림을 설정하는 메서드 */
				  conn.setDoInput(true);
				  /** 전송문서 쓰기 */
				  OutputStream out = conn.getOutputStream();
				  // getBytes() uses the platform default charset.
				  out.write(sendString.getBytes());
				  out.flush();
				  out.close();
				  /** return httpCode 값 */
				  this.httpCode = conn.getResponseCode();
				  this.contentType = conn.getContentType();
  				  /** 수신문서 얻기 */
				  return this.httpCode == 200 ? conn.getInputStream() : null;
          }
          catch (Exception e)
          {
			throw new Exception(e.getMessage().trim());  
          }

    }

}
