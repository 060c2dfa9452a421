/*
 * Handles the receiving side of a SOAP-over-MIME exchange. comProcess writes the incoming stream
 * to a MIME file and splits it into SOAP and attachment files. It then reads SOAP header values
 * into the shared docInfor map, moves every saved file to names built from a newly generated key,
 * checks the certificate DN and the signature, optionally validates the schema, and copies the
 * body and attachments into the receive directories. analyzComReq then calls a business class
 * named by the SOAP Body's operation attribute through reflection, and envelope and responseMsg
 * build the reply. toLogProcess writes insert, update or error rows through the log savers, with
 * docInfor as the map every method reads and writes. Two instance fields carry state between
 * calls: inputEncoding, detected from the first chunk of the stream, and ReqUnikey, which
 * changeUnikey switches to the new key before checkSecu and copyReceiveXML use it.
 */
package g2b.client.messaging;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CConfigInfo;
import g2b.client.common.CLogging;
import g2b.client.common.CXmlCommonUtils;
import g2b.client.entity.CWSLogEntity;
import g2b.client.messaging.security.SSecuPro;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 수신측 전반적인 메시지 처리 클래스
 *
 */
public class CRcvMsgPro {

  /**
   * Set only by the keyed constructors; the no-argument constructor leaves config, LOG and xcu
   * null, so methods that log, read configuration or read node values need an instance built with
   * a schema code and request key.
   */
  private CConfigInfo config = null;
  private CLogging LOG       = null;
  private CXmlCommUtil xcu  = null;

  /**
   * ReqUnikey starts as the key under which the incoming MIME, SOAP and attachment files are
   * saved; changeUnikey replaces it with the generated logical key, and later steps build their
   * paths and SSecuPro objects from the current value.
   */
  private String schemaCODE = "";
  private String ReqUnikey  = "";

  private static int INFO   = 1;
  private static int ERROR  = 2;

  //default 값은 강제로 EUC-KR로 설정
  String inputEncoding =  "EUC-KR";
  
  /**
   * Leaves every collaborator null and inputEncoding at EUC-KR, so it only suits members that
   * touch none of config, LOG or xcu.
   */
  public CRcvMsgPro() {} 

  /**
   * inputEncoding keeps its EUC-KR default until getDocumentContent detects another encoding from
   * the received stream.
   */
  public CRcvMsgPro(String schemaCODE, String ReqUnikey) {

    this.schemaCODE       = schemaCODE;
    this.ReqUnikey        = ReqUnikey;

    this.config           = new CConfigInfo();
    this.xcu              = new CXmlCommUtil();
    this.LOG              = new CLogging(schemaCODE, ReqUnikey);

  }

  public CRcvMsgPro(String schemaCODE, String ReqUnikey, String inputEncoding) {

    this.schemaCODE       = schemaCODE;
    this.ReqUnikey        = ReqUnikey;

    this.config           = new CConfigInfo();
    this.xcu              = new CXmlCommUtil();
    this.LOG              = new CLogging(schemaCODE, ReqUnikey);

    // Only the empty string keeps the EUC-KR default; any other value, null included, replaces it,
    // and getDocumentContent may still overwrite it from the first chunk of the stream.
    if(!"".equals(inputEncoding)){
      this.inputEncoding = inputEncoding;	
    }
  }

   /**
   * 수신처리 통합세션(Facade Pattern)
   * + 수신측 통합 세션으로 관련된 수신 프로세스를 한곳으로 통합시킨 함수
   * @param isSchemaAll String : 스키마검증사용여부
   * @param isSchemaReq boolean : 스키마 검증여부
   * @param in InputStream : 수신문서
   * @param docInfor HashMap : 메시지정보객체
   * @return String : 수신문서 인코딩
   * @throws CMsgException : 사용자정의Exception 객체
   *
   * 사용함수 :
   *    getDocumentContent();
   *    parseMime();
   *    parseSoap();
   *    changeUnikey();
   *    checkSecu();
   *    checkSchema();
   *    copyReceiveXML();
   */
  public synchronized String comProcess(String isSchemaAll, boolean isSchemaReq, InputStream in, HashMap docInfor)
      throws CMsgException, Exception {

    // The steps depend on their order: parseMime reads the file getDocumentContent wrote,
    // parseSoap fills map entries that changeUnikey and checkSecu read, and changeUnikey rewrites
    // SavedPath entries and ReqUnikey before the signature, schema and copy steps use them. The
    // method is synchronized per instance, so concurrent calls on one object run one at a time.
    try {

      // 문서원본을 stream으로 받아서 파일 저장처리
      // 스트림 방법으로 문서파일 저장시 MIME포맷 그대로 저장되어야 함
      getDocumentContent(in, docInfor);

      // The stream is closed here only when saving succeeded; if getDocumentContent throws,
      // closing is left to the caller.
      if (in != null) in.close();

      LOG.info(new StringBuffer("[CRcvMsgPro]comProcess : ").append(
           schemaCODE).append(ReqUnikey).toString());

      // The 요청문서 key must be the same one getDocumentContent used, because it locates the saved
      // MIME file.
      parseMime(docInfor, (String)docInfor.get("요청문서"));
      LOG.info(new StringBuffer("[CRcvMsgPro]comProcess=========[parseMime][").
               append(CCommonUtils.getXmlDate()).append("]").toString());

      // Parse the SOAP
      parseSoap(docInfor);

      // 업무키값을 클라이언트 시스템에 적절한 값으로 치환한다.
      changeUnikey(docInfor);
      
      //인증서 DN검사
      checkSecu(docInfor);

      // 수신문서의 XML문서가 존재하면, 스키마 검증
      if(isSchemaAll.equals("Y") && isSchemaReq) {
        Vector mimes = (Vector) docInfor.get("MIMES"); 
        // Entry 0 of MIMES is the SOAP part, whose SavedPath changeUnikey has already moved to the
        // new key; its ContentID becomes the error location when validation fails with code 112.
        checkSchema(((CDAttInfo)mimes.get(0)).SavedPath, ((CDAttInfo)mimes.get(0)).ContentID);
      }

      //수신문서 중 xml문서를 receive 디렉토리로 복사한다.
      copyReceiveXML(docInfor);
      
      LOG.info("[CRcvMsgPro]func:comProcess() SUCCESS **");

    } catch(CMsgException me) {
      LOG.error(new StringBuffer("[CRcvMsgPro]func:comProcess()1**").append(
                me.toString()).toString());
      // A CMsgException is rebuilt from me.toString() rather than getMessage(), keeping the same
      // sequence code and location.
      throw new CMsgException(me.toString(), me.getSeq(), me.getLocation());
    } catch (Exception e) {
      LOG.error(new StringBuffer("[CRcvMsgPro]func:comProcess()2**").append(
                e.toString()).toString());
      LOG.error(e, "");
      // Any other failure, such as an I/O error or a missing map entry, is reported uniformly as
      // code 114 with an empty location; the cause is only logged.
      throw new CMsgException("정보처리중 에러가 발생했습니다.", 114, "");

    } 

    // After a non-empty stream this is UTF-8 or EUC-KR as detected while saving; an empty stream
    // leaves the constructor's value, so the caller can answer in the matching charset.
    return inputEncoding;
  }
  
  /**
   * 업무키 값을 논리키로 변경하는 메소드
   * <p>
   * @param docInfor HashMap : 메시지정보객체
   */
  public void changeUnikey(HashMap docInfor)     
  {
    // Service and binding keys are built from the configured business key: the five system codes
    // get their own service name and every other code shares G2BTRP. Example with business key BK:
    // code cwslog upper-cases to CWSLOG and gives BK:CWSLOG and BK:CWSLOG:B, while code ABC123
    // gives BK:G2BTRP and BK:G2BTRP:B.
    String dcCode = ((String)docInfor.get("문서코드")).toUpperCase();
    if(dcCode.equals("CVERIF") || dcCode.equals("CWSLOG") || 
       dcCode.equals("CWSERR") || dcCode.equals("PINGPO") || 
       dcCode.equals("DEBLOG")) {
      docInfor.put("서비스키",new StringBuffer().append(config.getBusinessKey()).append(":").append(dcCode).toString());
      docInfor.put("바인딩키",new StringBuffer().append(config.getBusinessKey()).append(":").append(dcCode).append(":B").toString());
    } else {
      docInfor.put("서비스키",new StringBuffer().append(config.getBusinessKey()).append(":G2BTRP").toString());
      docInfor.put("바인딩키",new StringBuffer().append(config.getBusinessKey()).append(":G2BTRP:B").toString());
    }

    LOG.debug(new StringBuffer().append("이전문서코드 : ").append(this.ReqUnikey).toString());

    //이전 업무키(파일명으로 사용 중)값을 논리키값으로 변환
    String afterUnikey = CCommonUtils.getFileName((String)docInfor.get("문서코드"),"R");

    // afterUnikey, generated from the document code with the R flag, becomes the base name of
    // every moved file; ReqUnikey still holds the old name here, so both sides of each move can be
    // built.
    LOG.info(new StringBuffer("이전문서코드 파일명 : ").append(this.ReqUnikey).append(" ->  이후문서코드 파일명 : ").append(afterUnikey).append("   으로 변경 시작").toString());

    Vector mimes     = (Vector)docInfor.get("MIMES"); 
    // newPaths follows the order of MIMES (slot 0 SOAP, slot 1 body, then attachments) and has one
    // slot per MIME part.
    String[] newPaths = new String[mimes.size()];

    // mime파일 업무키변경
    CCommonUtils.fileMove(new StringBuffer(CCommonUtils.getMimePath(this.ReqUnikey)).append(this.ReqUnikey).toString(), 
                          new StringBuffer(CCommonUtils.getMimePath(afterUnikey)).append(afterUnikey).toString());

    // soap파일 업무키변경
    CCommonUtils.fileMove(new StringBuffer(CCommonUtils.getSoapPath(this.ReqUnikey)).append(this.ReqUnikey).append(".s").toString(), 
                          new StringBuffer(CCommonUtils.getSoapPath(afterUnikey)).append(afterUnikey).append(".s").toString());
    // The SOAP file is recorded in slot 0 for any MIME count, matching entry 0 of MIMES.
    newPaths[0] =  new StringBuffer(CCommonUtils.getSoapPath(afterUnikey)).append(afterUnikey).append(".s").toString();

    // 첨부문서가 존재하면 .0 확장자의 본문xml명과 .n첨부문서 업무키변경
    if(mimes.size()>=2) {
      // 본문파일 업무키변경
      CCommonUtils.fileMove(new StringBuffer(CCommonUtils.getXmlPath(this.ReqUnikey)).append(this.ReqUnikey).append(".0").toString(), 
                            new StringBuffer(CCommonUtils.getXmlPath(afterUnikey)).append(afterUnikey).append(".0").toString());
      // With two or more parts the body is stored with extension .0 under the XML path, and slot 1
      // points to it.
      newPaths[1] =  new StringBuffer(CCommonUtils.getXmlPath(afterUnikey)).append(afterUnikey).append(".0").toString(); 

      // 첨부파일 업무키변경
      for (int i=1; i<=mimes.size()-1; i++) {
        File FileR = new File(new StringBuffer(CCommonUtils.getAppendPath(this.ReqUnikey)).append(this.ReqUnikey).append(".").append(i).toString());
        // The loop stops at the first attachment number whose file is absent, leaving the
        // remaining slots of newPaths null.
        if(!FileR.exists())
          break;
        // Attachment file .i is recorded in slot i+1, one past its number, because slot 1 already
        // holds the body.
        newPaths[i+1] = new StringBuffer(CCommonUtils.getAppendPath(afterUnikey)).append(afterUnikey).append(".").append(i).toString();
        CCommonUtils.fileMove(new StringBuffer(CCommonUtils.getAppendPath(this.ReqUnikey)).append(this.ReqUnikey).append(".").append(i).toString(), 
                              new StringBuffer(CCommonUtils.getAppendPath(afterUnikey)).append(afterUnikey).append(".").append(i).toString());

      }
    }

    // Each CDAttInfo in MIMES now points at its moved path, so later steps that read SavedPath
    // open the renamed files.
    for(int i=0;i<mimes.size();i++)
      ((CDAttInfo)mimes.get(i)).SavedPath = newPaths[i];

    // Publishing the new key both in docInfor and in ReqUnikey keeps copyReceiveXML, the log rows
    // and the SSecuPro construction on the renamed files.
    docInfor.put("요청문서", afterUnikey);
    docInfor.put("MIMES", mimes);
    
    this.ReqUnikey = afterUnikey;
    
  }

  /**
   * Document Content를  stream 방식으로 가져오는 메소드.
   * 수신측의 경우 문서코드 값을 모르기 때문에 요청문서KEY를 기준으로 stream.
   *
   * @param in InputStream : 수신문서
   * @param docInfor HashMap : 메시지정보객체
   *
   * 사용함수
   *    CCommonUtils.getMimePath();
   */

  public void getDocumentContent(InputStream in, HashMap docInfor) throws Exception
    {
    File inBoxDir = null;
    FileOutputStream out   = null;
    BufferedWriter outF	 = null;
    int ret = 0;

    try {
      // 서버 INBOX --->> MIME
      String unikey = (String)docInfor.get("요청문서");
      // The MIME directory is derived from the request key and created on demand; the file inside
      // it is named exactly by the key.
      inBoxDir = new File(CCommonUtils.getMimePath(unikey));

      if (!inBoxDir.exists()) {
          inBoxDir.mkdirs();
      }

      out = new FileOutputStream(new StringBuffer(CCommonUtils.getMimePath(unikey)).append(unikey).toString());

      byte[] buf = new byte[2048];
      int i=0;
      // Reads in 2048-byte chunks, with ret holding the byte count of each read; the loop ends at
      // -1, so an empty stream leaves an empty file with no Content-Type header and no encoding
      // detection.
      while ((ret = in.read(buf, 0, 2048)) != -1) {

        i++;
        String tmpInStr = new String(buf, 0, ret);
        // Encoding and SOAP prefix detection look only at the first chunk, decoded with the
        // platform default charset; a declaration that starts beyond the first 2048 bytes is not
        // seen.
        if(i == 1) {
          //xml 문서일경우 encoding 속성을 추출
          int xmlTagIdx = tmpInStr.indexOf("<?xml");
          // When <?xml is absent xmlTagIdx is -1, and indexOf treats a negative start as 0, so
          // encoding is then searched from the start of the chunk.
          int encodingIdx = tmpInStr.indexOf("encoding", xmlTagIdx);
          if(encodingIdx >= 0) {
            // Skips the word encoding plus two characters, the equals sign and the opening quote.
            // Example: encoding="UTF-8"?> leaves UTF-8"?> followed by the rest of the chunk, which
            // getMemberEncodingType scans by substring.
            String tmpEncoding = tmpInStr.substring(encodingIdx + "encoding".length() +2 );
            getMemberEncodingType(tmpEncoding,"inputEncoding(by xml encoding)");
          }
          else {
            //xml문서가 아닌 단순 text로 올 경우
            //헤더중 content-type에 charset이 있는지 확인
            String contentType = (String)docInfor.get("CONTENTTYPE");
            // Falls back to the charset parameter of the stored Content-Type. Example: text/xml;
            // charset=utf-8 yields UTF-8 after upper-casing, which getMemberEncodingType keeps as
            // UTF-8.
            int encodingCIdx = contentType.indexOf("charset");
            if(encodingCIdx >= 0) {
              String tmpEncoding = contentType.substring(encodingCIdx + "charset=".length()).toUpperCase();
              getMemberEncodingType(tmpEncoding, "inputEncoding(by content type)");
            }
            //inputEncoding이 추출이 안될 경우 euc-kr로 처리
            else {
            	inputEncoding = "EUC-KR";
            }
          }

          //soap.xml의 Envelope 전까지 추출 (첫 읽기에 없으면 CParseSoap 의 기본 접두어 SOAP 을 쓴다)
          int envSIdx = tmpInStr.indexOf(":Envelope");
          if(envSIdx >= 0) {
          String tmpInStr2 = tmpInStr.substring(0, envSIdx);
          tmpInStr = null;
          // The prefix is the text between the last < before :Envelope and that colon. Example:
          // <SOAP-ENV:Envelope gives SOAP-ENV; when :Envelope is not in the first chunk,
          // SOAPNAMESPACE is left unset.
          int soapSIdx = tmpInStr2.lastIndexOf("<");
          String soapNamespace = tmpInStr2.substring(soapSIdx + 1);
          docInfor.put("SOAPNAMESPACE", soapNamespace);
          }
          
          //inputEncoding값이 euc-kr일경우 (내부적으로 euc-kr처리)
          if(inputEncoding.toLowerCase().indexOf("euc-kr") >= 0 ) {
            //스트림 안에서 헤더정보부터 출력
            out.write(new StringBuffer().append("Content-Type: ").append((String)docInfor.get("CONTENTTYPE")).append(CConfigInfo.CRLF).append(CConfigInfo.CRLF).toString().getBytes());
          } 
          //euc-kr을 제외한 캐릭터셋은 해당 인코딩으로 변환하여 처리
          else {
            // Both branches write the same Content-Type header followed by an empty line, encoded
            // with the platform default charset, ahead of the received bytes.
            outF = new BufferedWriter(new OutputStreamWriter(out, inputEncoding));
            out.write(new StringBuffer().append("Content-Type: ").append((String)docInfor.get("CONTENTTYPE")).append(CConfigInfo.CRLF).append(CConfigInfo.CRLF).toString().getBytes());
          }
          // Recording the decision in docInfor lets code that only holds the map read the detected
          // encoding.
          docInfor.put("INPUTENCODING", inputEncoding);
        }
        if(ret > 0){
          //inputEncoding과 상관없이 받은 바이트 그대로 저장 (읽은 단위로 나누어 변환하면 경계에 걸친 문자와 바이너리가 깨진다)
          out.write(buf, 0, ret);
        }
      }
    }catch(Exception e){
      LOG.error(new StringBuffer("CRcvMsgPro getDocumentContent error! = ").append(e.toString()).toString());
      e.printStackTrace();	
      throw e;
    }finally{
      // Closing outF, when it was created, also closes the stream it wraps; out is then closed
      // again, which a FileOutputStream accepts.
      if(outF!=null){
        outF.close();      
      }	
    	
      if(out!=null){
         out.close();
      }
    }


  }
  
  public String getMemberEncodingType(String tmpEncoding, String gubun) {

    // Checks run in a fixed order with EUC-KR as the fallback, so this method only ever sets UTF-8
    // or EUC-KR. Because the argument is scanned for a substring, a text holding both names
    // resolves to UTF-8, and a mixed spelling such as Utf-8 matches nothing and becomes EUC-KR.
    if(tmpEncoding.indexOf("UTF-8") >=0) {
      inputEncoding =  "UTF-8";
    }    
    else if(tmpEncoding.indexOf("utf-8") >=0) {
      inputEncoding =  "UTF-8"; 
    }    
    else if(tmpEncoding.indexOf("EUC-KR") >=0) {
      inputEncoding =  "EUC-KR";
    }
    else if(tmpEncoding.indexOf("euc-kr") >=0) {
      inputEncoding =  "EUC-KR";
    }
    else {
      inputEncoding =  "EUC-KR";
    }
    return inputEncoding;
    }

  /**
   * MIME 파일 을 MIME포맷에 맞게 파싱하는 메소드.
   * CParseMime 객체호출로 MIME파일을 파싱한다.
   * <p>
   * @param docInfor HashMap : 메시지정보객체
   * @param unikey String : 요청문서명
   *
   * 사용함수
   *    New CParseMime()
   *    CParseMime.parseFile();
   */
  public void parseMime(HashMap docInfor, String unikey) throws CMsgException
  {
    CParseMime PM = null;

    Vector mimes;

    LOG.debug(new StringBuffer("[CRcvMsgPro]parseMime : ").append(
    schemaCODE).append(ReqUnikey).toString());

    try {
      // Reads the file getDocumentContent wrote for this key; CParseMime also receives the SOAP
      // directory for the same key and the detected inputEncoding.
      String mimeFpath = new StringBuffer(CCommonUtils.getMimePath(unikey)).append(unikey).toString();

      // Mime Parsing here
      PM = new CParseMime((String)docInfor.get("SCHEMA"), mimeFpath, unikey, CCommonUtils.getSoapPath(unikey), inputEncoding);
      // The returned Vector holds one CDAttInfo per part, SOAP first, and later steps index it by
      // position.
      mimes = PM.parseFile();

      docInfor.put("MIMES", mimes);

    } catch (Exception e) {
      System.out.println("=CRcvMsgPro [parseMime()] catch 1  ===================");
      System.out.println(new StringBuffer("errmsg===> ").append(e.toString()).toString());
      LOG.error(new StringBuffer("[CRcvMsgPro]func:parseMime()**").append(e.toString()).toString());
      // Any parse failure becomes code 110, which toLogProcess records with status W rather than
      // E.
      throw new CMsgException(e.toString(), 110, "");
    }
  }

  /**
   * SOAP파일을 파싱하여 메시지정보객체에 담는 메소드.
   * SOAP파일을 파싱하기 위해 CParseSoap 객체생성후 파싱시킨다.
   * <p>
   * @param docInfor HashMap : 메시지정보객체
   *
   * 사용함수
   *    new CParseSoap();
   *    CParseSoap.parse();
   */
  public void parseSoap( HashMap docInfor ) throws CMsgException
  {
    LOG.info("[CRcvMsgPro]parseSoap Start..");

    try {

      CParseSoap pm = new CParseSoap(schemaCODE, ReqUnikey);

      // parse writes header values into docInfor; the PREACTION entry copied next is read from the
      // map after this call.
      pm.parse(docInfor);
      // 응답 SOAP 을 만드는 CMakeMime.setSoapHeader 는 요청의 Action 을 ACTION 으로 읽는다.
      docInfor.put("ACTION", docInfor.get("PREACTION"));

    } catch (CMsgException me) {
      LOG.error(new StringBuffer("[CRcvMsgPro]func:comProcess()1**").append(
                me.getMessage()).append("[").append(me.getLocation()).append("]").toString());
      throw new CMsgException(me.getMessage(), me.getSeq(), me.getLocation());

    } catch (Exception e) {
      LOG.error(new StringBuffer("[CRcvMsgPro]func:parseSoap()2**").append(e.getMessage()).toString());
      LOG.error(e, "");

      // A CMsgException keeps its own code and location; any other failure becomes code 116 with
      // location P.
      throw new CMsgException("SOAP 처리 오류", 116, "P");
    }
  }

  /**
   * 서명처리하는 메소드
   * SSecuPro 객체를 생성해서 인증서와 서명을 검증한다.
   * <p>
   * @param  docInfor HashMap : 메시지정보객체
   */
  public void checkSecu(HashMap docInfor) throws CMsgException, Exception
  {
    // Stored before any check, so log rows written after a certificate or signature failure still
    // carry the provider business key.
    docInfor.put("제공자비지니스키", config.getBusinessKey());
    
    SSecuPro ssp = null;
    
    try {
      
      Vector mimes = (Vector)docInfor.get("MIMES");
      
      ssp = new SSecuPro(schemaCODE, ReqUnikey, inputEncoding);
      
      //----------------------------------------------------
      // 인증서 검증체크 : 클라이언트 시스템에 등록된 인증서인가?
      // 수신문서와 등록된 인증서들을 비교해가며 모두 틀릴시 오류발생
      //----------------------------------------------------
      Vector certVec = (Vector)docInfor.get("CERTLIST"); 
      
      // The certificate is accepted as soon as one registered entry passes isDNVaild; an empty
      // CERTLIST leaves isTrue false and leads to code 105 at ds:Signature.
      boolean isTrue = false;
      
      LOG.debug(new StringBuffer("[CRcvMsgPro] checkSecu() => 인증서 갯수 : ").append(certVec.size()).toString()); 
      for(int i=0; i<certVec.size(); i++) {
    	isTrue = ssp.isDNVaild(docInfor, (String)certVec.get(i));
    	LOG.info(new StringBuffer().append("isDNValid호출 후 i=").append(i).append("isTrue=").append(isTrue).toString());
        if(isTrue) {
          break;
        }
      }
      
      if(isTrue == false ) {
        throw new CMsgException("클라이언트 시스템에 등록되지 않은 인증서입니다.", 105, "ds:Signature");
      }

      //----------------------------------------------------
      // 인증서 검증체크 완료 / 전자서명 검증
      //----------------------------------------------------
      LOG.debug("인증서검사완료");

      boolean secuRslt = false;

      // Only the exact value N relaxes the signature rule; null or any other value enforces it,
      // both when ssp.checkSecu throws and when it returns false.
      String rcvDocSigChkYN = config.getRcvDocSigChkYN();
      LOG.info(new StringBuffer("수신문서 서명검사여부 =").append(rcvDocSigChkYN).toString());
      
      try {
        secuRslt = ssp.checkSecu(mimes);
        LOG.info(new StringBuffer("수신문서 전자서명검증결과 , secuRslt=").append(secuRslt).toString());
      }
      catch(Exception e) {
        // With N the exception is logged and absorbed, secuRslt stays false, and the test below
        // also passes because of N, so the document is accepted.
        if(rcvDocSigChkYN == null || !rcvDocSigChkYN.equals("N")) {
          LOG.info("[checkSecu]수신문서 전자서명검증에 실패하였습니다. 변조된 문서일 수 있으니 확인하세요.");
          throw new Exception(new StringBuffer("[checkSecu]수신문서 전자서명검증에 실패하였습니다. 변조된 문서일 수 있으니 확인하세요.").append(e.toString()).toString());
        }
        else {  
          LOG.info("[checkSecu] 수신문서 전자서명 검증 실패 하였으나, 서명검증skip 으로 환경셋팅 되어 있으므로 해당 문서를 수신처리 합니다.");
        } 
        LOG.info(new StringBuffer("보안모듈 서명검사 에러메시지=").append(e.toString()).toString());
      }

      // A false result without an exception is rejected unless the setting is N; the plain
      // Exception thrown here is turned into code 114 by the outer handler.
      if(!secuRslt && (rcvDocSigChkYN == null || !rcvDocSigChkYN.equals("N")))
      {
        LOG.info("[checkSecu]수신문서 전자서명 검증결과, 변조되었습니다. ");
        throw new Exception("[checkSecu]수신문서 전자서명 검증결과, 변조되었습니다. ");
      }
    }
    catch(CMsgException me) {
      LOG.error(new StringBuffer("[CRcvMsgPro]func:checkSign()**ERROR").append(me.getMessage()).toString());
      docInfor.put("에러상세내역", me.getMessage());
      throw new CMsgException(me.getMessage(), me.getSeq(), me.getLocation());
    }
    catch(Exception ex) {
      LOG.error(ex, "[CRcvMsgPro]func:checkSign()**FAIL");
      docInfor.put("에러상세내역", ex.getMessage());
      // Any exception other than CMsgException, including the tampering messages above, is
      // reported as code 114 at ds:Signature, and 에러상세내역 keeps the exception's message for the
      // error log.
      throw new CMsgException("서명검사중 시스템오류가 생겼습니다 : " + ex.getMessage(), 114, "ds:Signature");
    }
    finally
    {
      ssp = null;
    }

  }

  /**
   * 서명하는 메소드
   * 문서에 서명하기 위해 SSecuPro 객체를 생성해서 서명문서를 얻는다.
   * 서명 실패시에도 예외는 밖으로 전달되지 않는다.
   * <p>
   * @param  source java.lang.String : XML데이터
   * @return java.lang.String      : 서명된XML데이터
   *
   */
  public String doSign(String source, String unikey) throws CMsgException 
  {
    SSecuPro ssp  = null;
    String resultString = "";

    try {
      try {
        ssp = new SSecuPro();
        // makeSecuData signs the given XML with an SSecuPro built by its no-argument constructor,
        // whereas checkSecu passes schema code, key and encoding.
        resultString = ssp.makeSecuData(source);
        
        // A null signature is turned into an exception so it reaches the same logging path as a
        // thrown failure.
        if(resultString == null)
          throw new Exception("SOAP 서명DATA NULL");

      } catch(Exception ex) {
        LOG.error(new StringBuffer("[CRcvMsgPro]func:doSign()**FAIL").append(ex.getMessage()).toString());
        throw new CMsgException("서명생성실패입니다", 108, "ds:Signature");
      }
    } catch(Throwable th) {}
    ssp = null;

    // The CMsgException raised inside is absorbed by the outer Throwable handler, so on failure
    // the caller receives an empty string when makeSecuData threw, or null when it returned null,
    // and must test the result itself.
    return resultString;
  }

  /**
   * 스키마를 검증하는 메소드
   * <p>
   * @param  filePath String : 검증할 XML 파일경로
   * @param  CID String : 오류위치로 사용할 ContentID
   *
   */
  private void checkSchema(String filePath, String CID) throws CMsgException 
  {
    // Construction, chkValid and an invalid result all end here as code 112, located at the given
    // ContentID, with the validator's error text as the message.
    try {
      CXMLVaildator xv = new CXMLVaildator(filePath, true);
      xv.chkValid();

      if(!xv.isValid()) {
        throw new Exception(xv.getErrMsg());
      }

    } catch(Exception ex) {
      LOG.error(new StringBuffer("[CRcvMsgPro]func:checkSchema()**FAIL").append(ex.getMessage()).toString());
      throw new CMsgException(ex.getMessage(), 112, CID);
    }
  }

  /**
   * 응답메세지를 생성 메소드.
   * 응답메시지는 Ack/Error 로 나누어짐
   * <p>
   * @param deli    int      : 응답구분
   * @param docInfor  HashMap  : 문서정보객체(업무키,요청문서명 포함)
   * @param xmldeli int      : xml구분
   *
   */
  public synchronized String responseMsg(int deli, HashMap docInfor, int xmldeli) throws Exception {

    // Local codes select the reply: deli 10000 builds an acknowledgement and 20000 an error list,
    // while any other value leaves result empty; xmldeli 30000 returns the bare SOAP instead of a
    // MIME wrapper.
    int ACK   = 10000;
    int ERROR = 20000;
    int XML   = 30000;

    //----------------------------------------------------------
    // 1. Ack 응답신호 생성
    //----------------------------------------------------------

    String MIMEString    = "";

    String WS_TMPL = "";
    String G2BMyCode = "";
    String result    = "";

    //Config.conf 환경설정파일에서 설정값 얻음
    WS_TMPL   = config.getSoapTempPath();
    G2BMyCode = config.getUserID();

    CMakeResponse mrs = new CMakeResponse(WS_TMPL);
    // Both builders take the configured user ID as the sender code; an empty return counts as
    // failure and is raised as a plain Exception to the caller.
    if( deli == ACK ) {
      LOG.debug("[makeAckSoap]Start : Ack 생성 시작 ############## ");
      LOG.debug(new StringBuffer("AckSoap G2BSVID:").append(G2BMyCode).toString());
      result = mrs.makeAckSoap(docInfor, G2BMyCode);

      if(result.equals(""))
        throw new Exception("[CRcvMsgPro]func:responseMsg().Ack Make FAIL");
    }
    else if( deli == ERROR ) {
      LOG.debug("[makeAckSoap]Start : ErrorList 생성 시작 ############## ");
      result = mrs.makeErrorSoap(docInfor, G2BMyCode);
      if(result.equals(""))
        throw new Exception("[CRcvMsgPro]func:responseMsg().Error Make FAIL");
    }

    LOG.debug(new StringBuffer("responseMsg [ ").append(result).append("]").toString());
    // resMsg stores the SOAP before the encoding declaration is rewritten below, so it keeps the
    // template's charset name.
    docInfor.put("resMsg", result);
  	
    //만일 inputEncoding이 euc-kr이 아닌경우 (한글처리문제) soap의 encoding 선언을
    //inputEncoding으로 전환해야한다.
    //1. 최초 encoding index값을 구함
    if(this.inputEncoding != null && !this.inputEncoding.equals("EUC-KR")) {	
      // Only the 40 characters starting at the first occurrence of encoding are searched, so a
      // later euc-kr in the body is left alone. Example with UTF-8: encoding="euc-kr" inside that
      // window becomes encoding="UTF-8".
      int encoIdx = result.indexOf("encoding");      
      if(encoIdx >= 0) {
        // encoding 위치부터 40자 안에서 euc-kr을 치환
        String resultS = result.substring(0, encoIdx);
        String resultM = result.substring(encoIdx, encoIdx + 40);
        resultM = resultM.replace("euc-kr", inputEncoding);
        resultM = resultM.replace("EUC-KR", inputEncoding);
        String resultE = result.substring(encoIdx + 40);        
        result = new StringBuffer().append(resultS).append(resultM).append(resultE).toString();
      }
    }
    
    //----------------------------------------------------------
    // 2. Mime 구성
    //----------------------------------------------------------
    CMakeMime mm = null;
    // When envelope has already stored a 제공문서 key, the MIME builder also receives the document
    // code and that key; otherwise it gets only the encoding.
    if(docInfor.get("제공문서") == null)
      mm = new CMakeMime(this.inputEncoding);
    else
      mm = new CMakeMime((String)docInfor.get("문서코드"), (String)docInfor.get("제공문서"), this.inputEncoding);

    // The simple MIME uses the BOUNDARY value from docInfor as its part separator.
    MIMEString = (xmldeli == XML) ? result : mm.makeSimpleMime(result, (String)docInfor.get("BOUNDARY"));

    return MIMEString;
  }

  /**
   * 수신부 요청처리 분석 메소드
   * SOAP Body의 operation 속성으로 지정된 클래스/메소드를 리플렉션으로 호출한다.
   * <p>
   * @param docInfor HashMap : 메시지정보객체
   * @return Map : 비지니스로직 처리결과
   */
  public synchronized Map analyzComReq(HashMap docInfor) throws CMsgException
  {
    CCreateDom cd = null;

    XMLDocument SOAPDOC   = null;         // SOAP문서정보
    String xmlPath        = "";
    String xmlXpath       = "Body";

    String operationTmp   = "";

    String[][] reqArray   = null;

    Class[] paramType       = null;
    String[] paramsString   = null;

    Map resultMap = new TreeMap();
    HashMap reqInfor = new HashMap();

    try {
      // Entry 0 of MIMES is the SOAP file, and the DOM is loaded from its renamed SavedPath.
      Vector mimes = (Vector)docInfor.get("MIMES");
      // SOAP 파일 Loading
      xmlPath = ((CDAttInfo)mimes.get(0)).SavedPath;
      cd = new CCreateDom();
      cd.setXMLDOMLoading(xmlPath);

      // Document Object Return
      SOAPDOC = cd.getXMLDocument();

      // search tagname 'Body'
      Node node = SOAPDOC.getElementsByTagName(xmlXpath).item(0);

      // check for miss child node
      if(node.hasChildNodes()) {
        // get BODYNODE_LIST [요청문서]
        NodeList nodelist = node.getChildNodes();

        int numOfNodes = nodelist.getLength();
        String strMainNode = "";

        // Every child of the first Body element except Manifest is visited: operationTmp keeps the
        // last operation attribute found, and strMainNode ends as the name of the last child
        // visited, which is taken as the request element.
        for ( int cnt = 0; cnt < numOfNodes; cnt++ ) {

          Node child = nodelist.item(cnt);
          if(child.getNodeName().trim().equals("Manifest"))
            continue;

          // get REQ_NODE_ATTRIBUTE_LIST
          NamedNodeMap attrs = child.getAttributes();

          for (int j = 0; j < attrs.getLength(); j++) {
            Attr attr = (Attr)attrs.item(j);

            String attrName    = attr.getNodeName().trim();

            if (attrName.equals("operation")) {
              operationTmp = attr.getNodeValue().trim();
              break;
            }
          }
          strMainNode = child.getNodeName().trim();
        }

        // Splits at the last dot into class and method. Example: a.b.Service.getList gives class
        // a.b.Service and method getList; a value without a dot sets neither, and the later
        // Class.forName(null) ends as code 113 at SOAP.
        int idx = operationTmp.lastIndexOf(".");
        if(idx != -1) {
          reqInfor.put("methodname", operationTmp.substring(idx+1));
          reqInfor.put("classname", operationTmp.substring(0, idx));
        }

        // 요청노드명은 sc1:requestXXX 같은 형식으로 넘어오므로 namespace prefix를 제거
        strMainNode =  strMainNode.substring(strMainNode.indexOf(":") + 1);

        //main node
        Node mainnode = SOAPDOC.getElementsByTagName(strMainNode).item(0);
        // The first element found under the unprefixed name supplies the parameters; if it has no
        // children the request is rejected with code 116 at that name.
        if(mainnode.hasChildNodes()) {
          // get BODYNODE_LIST [요청문서]
          NodeList mainnodelist = mainnode.getChildNodes();
          int numOfmainNodes = mainnodelist.getLength();
          // reqArray has one row per child node, text and comment nodes included; entries for
          // non-element children stay null, so both the parameter count and any null arguments
          // follow the raw child list, whitespace included.
          reqArray = new String[numOfmainNodes][2];

          for(int k = 0; k < numOfmainNodes; k++ ){

            Node mainchild = mainnodelist.item(k);

            // ELEMENT_NODE 처리
            if( mainchild.getNodeType() == Node.ELEMENT_NODE ) {
              String nodeName = "";
              String nodeValue= "";

              nodeName = mainchild.getNodeName();
              if (nodeName == null) {
                nodeName = "";
              } else {
                nodeName = nodeName.trim();
              }

              // Each element child becomes both a named entry in reqInfor and a positional
              // argument; a null value is turned into an empty string and any other value is
              // trimmed.
              nodeValue = xcu.getNodeValue(mainchild);
              if (nodeValue == null) {
                nodeValue = "";
              } else {
            	nodeValue = nodeValue.trim();
              }

              reqInfor.put( nodeName, nodeValue );
              reqArray[k][0] = nodeName;
              reqArray[k][1] = nodeValue;
            }
          }

          // reqArray의 값들을 인자로 하여 실제로 리플렉션을 일으킨다.
          try {
            int reqArraylen = reqArray.length;

            // init receives the whole docInfor map before the business method runs, so the target
            // class needs a public no-argument constructor, a public init(HashMap) and a public
            // method with exactly reqArraylen String parameters.
            Class[]  paramInitType  = new Class[1];
            Object[] paramsInitValue = new Object[1];

            paramInitType[0] = Class.forName("java.util.HashMap");
            paramsInitValue[0] = docInfor;

            paramType = new Class[reqArraylen];
            paramsString = new String[reqArraylen];
            for (int i = 0; i < reqArraylen; i++) {
              paramType[i] = Class.forName("java.lang.String");
              paramsString[i] = reqArray[i][1];
              LOG.debug(new StringBuffer("paramsValue[").append(i).append("]=[").append(reqArray[i][1]).append("]").toString());
            }

            LOG.info(new StringBuffer("[CRcvMsgPro] 비지니스로직 처리전[").append(CCommonUtils.getXmlDate()).append("]").toString());
            Class targetClass = Class.forName((String)reqInfor.get("classname"));
            Method initMethod = targetClass.getMethod("init", paramInitType);
            Object obj = targetClass.newInstance();
            initMethod.invoke(obj, paramsInitValue);

            Method prgMethod =  targetClass.getMethod((String)reqInfor.get("methodname"), paramType);
            Object object = null;
            object = prgMethod.invoke(obj, paramsString);
            // The business method must return a Map; any other result, null included, is rejected
            // and ends as code 113 at SOAP.
            if(object instanceof Map) {
              resultMap = (Map)object;
            }
            else {
              throw new Exception("리턴타입이 MAP 이 아닙니다.");
            }

            reqInfor = null;
            return resultMap;

          } catch(IllegalAccessException ice) {
            // Access and argument errors are reported as code 113 at Request, naming the class
            // and, for argument errors, the method.
            throw new CMsgException(new StringBuffer((String)reqInfor.get("classname")).append("클래스 접근에러").append(ice.getMessage()).toString(), 113, "Request");
          } catch(IllegalArgumentException ime) {
            throw new CMsgException(new StringBuffer((String)reqInfor.get("classname")).append(".").append((String)reqInfor.get("methodname")).append("Illegal Argument Error").append(ime.getMessage()).toString(), 113, "Request");
          } catch(Exception e) {
            // Exceptions thrown inside invoked methods arrive wrapped in
            // InvocationTargetException; unwrapping lets a CMsgException from business code keep
            // its code and location, while anything else, such as ClassNotFoundException or
            // NoSuchMethodException, is rethrown and becomes code 113 at SOAP.
            Throwable th = (e instanceof InvocationTargetException) ? ((InvocationTargetException)e).getTargetException() : e;
            if(th instanceof CMsgException) {
              CMsgException me = (CMsgException)th;
              throw new CMsgException(me.getMessage(), me.getSeq(),  me.getLocation());
            }
            throw e;
          }

        } else {
          LOG.error("[CRcvMsgPro]func:analyzComReq()**SOAP Body 요청정보가 없습니다.");
          docInfor.put("에러상세내역", "SOAP Body 요청정보가 없습니다");
          throw new CMsgException("요청정보를 알수 없습니다.", 116, strMainNode);
        }

      } else {
        LOG.error("[CRcvMsgPro]func:analyzComReq()**SOAP Body ChildNode가 없습니다.");
        docInfor.put("에러상세내역", "SOAP Body ChildNode가 없습니다");
        throw new CMsgException("요청정보를 알수 없습니다.", 116, "SOAP:BODY");
      }
    } catch(CMsgException me) {
    	// CMsgExceptions from any branch, including code 116 for an empty Body or request element,
    	// pass through with their code and location.
    	throw new CMsgException(me.getMessage(), me.getSeq(),  me.getLocation());
    } catch(Exception e) {
      LOG.error(new StringBuffer("[CRcvMsgPro]func:analyzComReq other").append(e.getMessage()).toString());
      throw new CMsgException("요청SOAP 해석중 알수 없는 오류발생", 113, "SOAP");
    }
  }
  
  /**
   * 응답전문 생성 메소드.
   * 응답에 대해 MIME 문자열 형태로 생성
   * <p>
   */
  public synchronized String envelope(Map resMimeList, HashMap docInfor,String isSchemaAll) throws CMsgException
  {
    String resUnikey = "";
    try {
      // 제공문서명생성
      String tmp = (String)docInfor.get("요청문서");
      // A 25-character request key passes its first six characters to build the response key; a
      // key of any other length gets one built without them.
      if(tmp.length() == 25)
        resUnikey = CCommonUtils.getFileName(tmp.substring(0,6),"S");
      else
       resUnikey = CCommonUtils.getFileName("S");

      //----------------------------------------------------------
      // 1. 문서와 첨부내역 목록에 제공문서 KEY를 담는다.
      //----------------------------------------------------------
      int MListMapSize = resMimeList.size();

      if(MListMapSize > 0) {
        LOG.info(new StringBuffer("[CRcvMsgPro] [").append((String)docInfor.get("요청문서")).
                 append("]에 대한제공문서 [").append(resUnikey).append("]").toString());
        // The key is added to the caller's map under 0/KEY, so the same map object that CMakeMime
        // reads now carries it.
        resMimeList.put("0/KEY", resUnikey); // Send MIME(Body/Attachment)

        LOG.debug(new StringBuffer("[CRcvMsgPro]rcvmsgpro 에서 key:").
            append((String)resMimeList.get("0/KEY")).toString());

        //----------------------------------------------------------
        // 2. 송신 MIME 생성
        //----------------------------------------------------------
        CMakeMime sms = new CMakeMime(schemaCODE, resUnikey);

        String mimeString = sms.makeMime(docInfor, resMimeList, "output");

        LOG.info(new StringBuffer("[CRcvMsgPro] 송신 MIME 생성[").append(CCommonUtils.getXmlDate()).append("]").toString());

        // Set only after the MIME is built, so a failure leaves 제공문서 unset; toLogProcess and
        // responseMsg read this entry.
        docInfor.put("제공문서", resUnikey);

        return mimeString;

      } else {
        // An empty result map is treated as an error and reported as code 113 with an empty
        // location.
        throw new Exception(" MIME 생성할 파일이 없습니다.");
      }
    } catch(CMsgException me) {
      LOG.error(new StringBuffer("[CRcvMsgPro]func:envelope()**").append(me.getMessage()).toString());
      docInfor.put("에러상세내역", me.getMessage());
      throw me;
    } catch(Exception e) {
      LOG.error("[CRcvMsgPro]func:envelope()Etc**");
      LOG.error(e, "");
      docInfor.put("에러상세내역", e.getMessage());
      throw new CMsgException(e.getMessage(), 113, "");
    }
  }

  /**
   * 수신처리내역을 DB에 저장한다
   * CWebLogSave 객체와 CWebErrLogSave 객체를 생성하여 저장된 내역이 있으면 업데이트, 없으면 입력한다.
   * <p>
   * @param deli      java.lang.String : 처리구분(I:초기입력, U:응답정보, E:오류)
   * @param docInfor  HashMap          : 메시지정보객체
   *
   * 사용함수
   *    New CWebLogSave()   : cwslog 에 대한 DB 처리
   *    New CWebErrLogSave()  : cwserr 에 대한 DB 처리
   *    update();   : DB 업데이트
   *    insert();   : DB 저장
   */
  public synchronized void toLogProcess(String deli, HashMap docInfor) throws CMsgException 
  {
    LOG.debug("[CRcvMsgPro] toLogProcess 진입 =====***");

    if(docInfor.get("서비스키") == null) {
      // Fills the service and binding keys with the same rule as changeUnikey when that step never
      // ran, for example after an earlier failure; null2zero is applied to the document code
      // before upper-casing.
      String dcCode = CCommonUtils.null2zero((String)docInfor.get("문서코드")).toUpperCase();
      if(dcCode.equals("CVERIF") || dcCode.equals("CWSLOG") || 
         dcCode.equals("CWSERR") || dcCode.equals("PINGPO") || 
         dcCode.equals("DEBLOG")) {
        docInfor.put("서비스키",new StringBuffer().append(config.getBusinessKey()).append(":").append(dcCode).toString());
        docInfor.put("바인딩키",new StringBuffer().append(config.getBusinessKey()).append(":").append(dcCode).append(":B").toString());
      } else {
        docInfor.put("서비스키",new StringBuffer().append(config.getBusinessKey()).append(":G2BTRP").toString());
        docInfor.put("바인딩키",new StringBuffer().append(config.getBusinessKey()).append(":G2BTRP:B").toString());
      }
    }

    LOG.debug(new StringBuffer("[CRcvMsgPro] 서비스키 : ").append(docInfor.get("서비스키")).toString());
    LOG.debug(new StringBuffer("[CRcvMsgPro] 바인딩키 : ").append(docInfor.get("바인딩키")).toString());
    LOG.debug(new StringBuffer("[CRcvMsgPro] MESSAGE_ID : ").append(docInfor.get("MESSAGE_ID")).toString());
    // 일자 로그파일을 읽고 다시 쓰는 사이에 다른 요청(다른 CRcvMsgPro 객체)이 끼어들지 않게 한다.
    synchronized(CRcvMsgPro.class) {
    // Savers, entity and value vectors are new for every call; only access to the log store is
    // shared, inside the class-wide lock.
    CWebLogSave weblog    = new CWebLogSave();
    CWebErrLogSave errlog = new CWebErrLogSave();
    CWSLogEntity wle      = new CWSLogEntity();
    Vector logSet         = new Vector();
    Vector errSet         = new Vector();

    String result         = "";

    try {
      String tmpConversationId = (docInfor.get("CONVERSATION_ID") != null)?(String)docInfor.get("CONVERSATION_ID"):"";
      String tmpRefMessageId = (docInfor.get("REF_MESSAGE_ID") != null)?(String)docInfor.get("REF_MESSAGE_ID"):"";
      String tmpDescription = (docInfor.get("DESCRIPTION") != null)?(String)docInfor.get("DESCRIPTION"):"";
      String tmpMessageId = (docInfor.get("MESSAGE_ID") != null)?(String)docInfor.get("MESSAGE_ID"):"";

      // The 21 values are positional and must stay in this order for CWebLogSave: keys and message
      // id, parties, request and response times, file keys, status, CPA and conversation data,
      // timestamp, description, document code, two empty fields and finally the retry count.
      if(deli.equals("I")) { //** 수신처리 초기입력
        logSet.addElement(docInfor.get("서비스키"));
        logSet.addElement(docInfor.get("바인딩키"));
        logSet.addElement(tmpMessageId);
        logSet.addElement(docInfor.get("요청자비지니스키"));
        logSet.addElement(docInfor.get("제공자비지니스키"));
        logSet.addElement(docInfor.get("송신자ID"));
        logSet.addElement(docInfor.get("수신자ID"));
        logSet.addElement(CCommonUtils.getFormalTime((String)docInfor.get("요청일시")));

        String resDoc =  (String)docInfor.get("제공문서");
        // The response time is cut from the response key: a 25-character key holds 14 characters
        // from index 6 and a 20-character key 14 from index 1; any other length logs an empty
        // time.
        if(resDoc.length() == 25)
          logSet.addElement(CCommonUtils.getFormalTime(resDoc.substring(6, 6+14)));
        else if(resDoc.length() == 20)
          logSet.addElement(CCommonUtils.getFormalTime(resDoc.substring(1, 1+14)));
        else
          logSet.addElement("");

        logSet.addElement(docInfor.get("요청문서"));
        logSet.addElement(resDoc);
        logSet.addElement(docInfor.get("STATUS"));
        logSet.addElement(docInfor.get("CPA_ID"));
        logSet.addElement(tmpConversationId);
        logSet.addElement(tmpRefMessageId);
        logSet.addElement(docInfor.get("TIMESTAMP"));
        logSet.addElement(tmpDescription);
        logSet.addElement(docInfor.get("문서코드"));
        logSet.addElement("");
        logSet.addElement("");
        // 재전송여부 있으면 UPDATE
        String status = "";
        String retries = "";

        // A row for the same service key, binding key and MESSAGE_ID marks a resend; its status
        // (path 11) and retry count (path 20) are read from the saved entity at the matched index.
        if(weblog.isLogSaved((String)docInfor.get("서비스키"), (String)docInfor.get("바인딩키"), (String)docInfor.get("MESSAGE_ID"))) {
          status = CXmlCommonUtils.getValues(weblog.getEntityDoc(), wle.getPath(11), weblog.getUpdateIndex());
          retries = CXmlCommonUtils.getValues(weblog.getEntityDoc(), wle.getPath(20), weblog.getUpdateIndex());

          // An empty stored count is treated as 1, so the first resend records 2 and a stored 2
          // becomes 3.
          retries =  (retries == null || retries.equals(""))?"1":retries;
          retries = String.valueOf(Integer.parseInt(retries)+1);
          LOG.debug(new StringBuffer("재전송횟수 : ").append(retries).toString());
          logSet.addElement(retries);

          // Status N on the earlier row means that message was already received normally, so the
          // resend is refused and, through the handler below, reported as code 115.
          if(status.equals("N"))
            throw new Exception("동일한 Message ID를 가진 문서에 대한 정상 수신기록이 존재합니다.");
          else {
            result = weblog.update(logSet);
            LOG.info(new StringBuffer("[CRcvMsgPro]func:toLogProcess()** 웹서비스로그Update(재전송) -> ").append(result).toString());
            if(result.indexOf("success") < 0)
              throw new Exception(result);
          }
        }
        else {
          // A first receipt starts the retry count at 1.
          logSet.addElement("1");
          result = weblog.insert(logSet);
          LOG.info(new StringBuffer("[CRcvMsgPro]func:toLogProcess()** 웹서비스로그Insert -> ").append(result).toString());
          if(result.indexOf("success") < 0)
            throw new Exception(result);
        }
      }
      else if(deli.equals("U")) { //** 응답정보 UPDATE
        logSet.addElement(docInfor.get("서비스키"));
        logSet.addElement(docInfor.get("바인딩키"));
        logSet.addElement(tmpMessageId);
        logSet.addElement(docInfor.get("요청자비지니스키"));
        logSet.addElement(docInfor.get("제공자비지니스키"));
        logSet.addElement(docInfor.get("송신자ID"));
        logSet.addElement(docInfor.get("수신자ID"));
        logSet.addElement(CCommonUtils.getFormalTime((String)docInfor.get("요청일시")));

        String resDoc =  (String)docInfor.get("제공문서");
        if(resDoc.length() == 25)
          logSet.addElement(CCommonUtils.getFormalTime(resDoc.substring(6, 6+14)));
        else if(resDoc.length() == 20)
          logSet.addElement(CCommonUtils.getFormalTime(resDoc.substring(1, 1+14)));
        else
          logSet.addElement("");

        logSet.addElement(docInfor.get("요청문서"));
        logSet.addElement(resDoc);
        logSet.addElement(docInfor.get("STATUS"));
        logSet.addElement(docInfor.get("CPA_ID"));
        logSet.addElement(tmpConversationId);
        logSet.addElement(tmpRefMessageId);
        logSet.addElement(docInfor.get("TIMESTAMP"));
        logSet.addElement(tmpDescription);
        logSet.addElement(docInfor.get("문서코드"));
        logSet.addElement("");
        logSet.addElement("");
        // U puts null in the retry slot, keeping the same 21-position layout as I.
        logSet.addElement(null);
        result = weblog.update(logSet);

        LOG.info(new StringBuffer("[CRcvMsgPro]func:toLogProcess()** 웹서비스로그update -> ").append(result).toString());
        if(result.indexOf("success") < 0)
          throw new Exception(result);
      }
      else if(deli.equals("E")) { //** 오류발생시 정보기록 : 초기/수신/응답과 상관없이 있을 수 있음
        // 109(중복), 110(XML오류)는 W(WARNING)로, 그 외는 E로 로그남김
        String errtmp = (String)docInfor.get("에러코드");
        // The chosen status is written back into docInfor so both the web-service row and the
        // error row below carry it.
        if(!errtmp.equals("109") && !errtmp.equals("110"))
          docInfor.put("STATUS", "E");
        else
          docInfor.put("STATUS", "W");

        logSet.addElement(docInfor.get("서비스키"));
        logSet.addElement(docInfor.get("바인딩키"));
        logSet.addElement(tmpMessageId);
        logSet.addElement(docInfor.get("요청자비지니스키"));
        logSet.addElement(docInfor.get("제공자비지니스키"));
        logSet.addElement(docInfor.get("송신자ID"));
        logSet.addElement(docInfor.get("수신자ID"));
        logSet.addElement(CCommonUtils.getFormalTime((String)docInfor.get("요청일시")));

        String resDoc =  (String)docInfor.get("제공문서");
        if(resDoc.length() == 25)
          logSet.addElement(CCommonUtils.getFormalTime(resDoc.substring(6, 6+14)));
        else if(resDoc.length() == 20)
          logSet.addElement(CCommonUtils.getFormalTime(resDoc.substring(1, 1+14)));
        else
          logSet.addElement("");

        logSet.addElement(docInfor.get("요청문서"));
        logSet.addElement(resDoc);
        logSet.addElement(docInfor.get("STATUS"));
        logSet.addElement(docInfor.get("CPA_ID"));
        logSet.addElement(tmpConversationId);
        logSet.addElement(tmpRefMessageId);
        logSet.addElement(docInfor.get("TIMESTAMP"));
        logSet.addElement(tmpDescription);
        logSet.addElement(docInfor.get("문서코드"));
        logSet.addElement("");
        logSet.addElement("");
        logSet.addElement(null);

        String result1 = "";

        // 같은 MessageID의 로그가 이미 있으면 update, 없으면 insert
        if(weblog.isLogSaved((String)docInfor.get("서비스키"), (String)docInfor.get("바인딩키"), (String)docInfor.get("MESSAGE_ID")))
          result1 = weblog.update(logSet);
        else
          result1 = weblog.insert(logSet);

        LOG.info(new StringBuffer("[CRcvMsgPro]func:toLogProcess()** 웹서비스로그 -> ").append(result1).toString());
        if(result1.indexOf("success") < 0)
          throw new Exception(result1);

        // The error row is written only after the web-service row succeeded; its nine values are
        // positional for CWebErrLogSave, with the current time as the error time.
        errSet.addElement(docInfor.get("요청문서"));
        errSet.addElement(docInfor.get("STATUS"));
        errSet.addElement(docInfor.get("에러코드"));
        errSet.addElement(docInfor.get("서비스키"));
        errSet.addElement(docInfor.get("바인딩키"));
        errSet.addElement(tmpMessageId);
        errSet.addElement(CCommonUtils.getFormalTime());
        // ERRDESCRIPTION is re-encoded with inputEncoding and decoded as EUC-KR before storing;
        // with EUC-KR input this round trip gives back the same text, and an unsupported encoding
        // name throws and ends as code 115.
        errSet.addElement(docInfor.get("ERRDESCRIPTION")!=null?new String(((String)docInfor.get("ERRDESCRIPTION")).getBytes(inputEncoding),"EUC-KR"):"");
        errSet.addElement(docInfor.get("에러위치"));

        String result2 = errlog.insert(errSet);
        LOG.info(new StringBuffer("[CRcvMsgPro]func:toLogProcess()** 웹서비스오류로그 -> ").append(result2).toString());
        if(result2.indexOf("success") < 0)
          throw new Exception(result2);
      }
    }
    catch(Exception e) {
    	e.printStackTrace();
      LOG.error(new StringBuffer("[CRcvMsgPro]func:toLogProcess()**").append(e.getMessage()).toString());
      docInfor.put("에러상세내역", CCommonUtils.null2zero(e.getMessage()).trim());
      // Any failure, from a missing map value to a saver result without success, becomes code 115
      // with an empty location, and 에러상세내역 gets the trimmed message; an unknown deli writes
      // nothing.
      throw new CMsgException("DB저장오류입니다. : " + e.getMessage(), 115, "" );
    }
    }
  }

  private void copyReceiveXML(HashMap docInfor) throws Exception{
    try {
      Vector mimes = (Vector)docInfor.get("MIMES");

      LOG.debug(new StringBuffer("ReqUnikey=").append(this.ReqUnikey).toString());

      // Target names are built from the current ReqUnikey, which is the renamed key once
      // changeUnikey has run in comProcess.
      String rcvBeforeXmlPath = new StringBuffer(config.getRcvRoot()).append("before/").append(this.ReqUnikey).append(".xml").toString();
      String rcvAppendPath    = new StringBuffer(config.getRcvRoot()).append("append/").append(this.ReqUnikey).toString();
      String tempXmlPath      = new StringBuffer(config.getTempPath()).append(this.ReqUnikey).append(".xml").toString();
      String tempPath         = new StringBuffer(config.getTempPath()).append(this.ReqUnikey).toString();
      
      String rcvBeforeSoapPath = new StringBuffer(config.getRcvRoot()).append("before/").append(this.ReqUnikey).append(".s.xml").toString();
      
      // With attachments, entry 1 is the body; it goes to before/<key>.xml only when its content
      // type is exactly text/xml.
      if(mimes.size() >= 2) {
        //Receive 폴더로 파일명 rename 및 copy 하기 위해서 TEMP 폴더로 복사
        //두번째 mime 객체가 본문 문서
        String contentType = ((CDAttInfo)mimes.get(1)).ContentType;
        if(contentType.equals("text/xml")) {
          String savedPath = ((CDAttInfo)mimes.get(1)).SavedPath;
          
          //보안이 적용되어있는 경우 trailer를 붙임
          String trailer = getSecuTrailer(savedPath);
          
          // The file is first copied into the temp directory and then moved into the receive tree;
          // a .dec suffix from getSecuTrailer selects the decrypted companion file instead of the
          // saved one.
          CCommonUtils.fileCopy(new StringBuffer(savedPath).append(trailer).toString(),tempXmlPath);
          CCommonUtils.fileMove(tempXmlPath, rcvBeforeXmlPath);
          LOG.debug(new StringBuffer("[CRcvMsgPro] Receive XML copyed for processing 1/").append(mimes.size()-1).append(" {").append(savedPath).append(trailer).append("} >>> {").append(rcvBeforeXmlPath).append("}").toString());
        }

        // Every part from entry 1 on, body included, is copied to append/<key>.<n> with n one less
        // than its MIME index. Example: with three parts the body becomes append/<key>.0 and the
        // attachment append/<key>.1.
        for (int i=1; i<=mimes.size()-1; i++) {
            String attSavedPath = ((CDAttInfo)mimes.get(i)).SavedPath;
            //보안이 적용되어있는 경우 trailer를 붙임
            String attTrailer = getSecuTrailer(attSavedPath);
            CCommonUtils.fileCopy(new StringBuffer(attSavedPath).append(attTrailer).toString(), new StringBuffer(tempPath).append(".").append(i-1).toString());
            CCommonUtils.fileMove(new StringBuffer(tempPath).append(".").append(i-1).toString(), new StringBuffer(rcvAppendPath).append(".").append(i-1).toString());
            LOG.debug(new StringBuffer("[CRcvMsgPro] Receive ATTACH copyed for processing ").append(i+1).append("/").append(mimes.size()-1).append(" {").append(attSavedPath).append(attTrailer).append("} >>> {").append(rcvAppendPath).append(".").append(i-1).append("}").toString());
        }
      }
      else if(mimes.size() == 1) { 
        // A lone SOAP part of type text/xml is copied straight to before/<key>.s.xml, without temp
        // staging or a .dec check; an empty MIMES copies nothing.
        String contentType = ((CDAttInfo)mimes.get(0)).ContentType;
        if(contentType.equals("text/xml")) {
          String savedPath = ((CDAttInfo)mimes.get(0)).SavedPath;
          String trailer = ".s";
          CCommonUtils.fileCopy(savedPath,rcvBeforeSoapPath);
          LOG.debug(new StringBuffer("[CRcvMsgPro] Receive XML copyed for processing 1/").append(mimes.size()-1).append(" {").append(savedPath).append(trailer).append("} >>> {").append(rcvBeforeXmlPath).append("}").toString());
        }
      }
    }
    catch(Exception e) {
      LOG.error(new StringBuffer("receive폴더로 파일 copy중 오류 발생, ReqUnikey=").append(this.ReqUnikey).toString());
      throw e;
    }
  }
  
  //보안이 적용되어있는 경우 trailer(".dec")를 붙임
  private String getSecuTrailer(String path) {
	  String trailer = "";
	  
	  try {
		  // Reads the saved file as a string, re-encodes it as ISO-8859-1 bytes and decodes those
		  // as KSC5601 before looking for EncryptedData; either that marker or an existing
		  // path.dec file yields the .dec suffix.
		  String savedStr = CCommonUtils.getNormalString(path);
		  if(new String(savedStr.getBytes("8859_1"),"KSC5601").indexOf("EncryptedData") != -1) {
			  trailer = ".dec";
		  } else if(new File(path + ".dec").exists()) { // PKCS#7 로 복호화된 첨부
			  trailer = ".dec";
		  } 
	  } catch (UnsupportedEncodingException e) {
		  // An unsupported charset name only prints the trace and leaves the suffix empty, so the
		  // caller uses the file as saved.
		  e.printStackTrace();
	  }
	  
	  return trailer;
  }
}
