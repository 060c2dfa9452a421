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

/**
 * <b>CWebLogSearchWS</b><br>
 * Web service를 통해 호출되는 WebLogSearch의 기능을 수행한다.
 *
 */
public class CWebLogSearchWS {
  private HashMap soapInfor;
  /**
   * Raw format adds no indentation. euc-kr is the encoding written in the XML declaration of the
   * output string.
   */
  private XMLOutputter outputter = new XMLOutputter(Format.getRawFormat().setEncoding("euc-kr"));
  private CLogging cl;

  /**
   * 생성자
   */
  public CWebLogSearchWS() {

  }

  /**
   *  초기설정
   */
  public void init(HashMap soapInfor) {
    this.soapInfor = soapInfor;
    cl = new CLogging("MESSAGING", "CWebLogSearchWS");
  }

  /**
   * 입수된 XML의 정보를 처리하여 결과를 반환한다.
   *
   * @param serviceKey 서비스키
   * @param bindingKey 바인딩키
   * @param messageId 메시지 ID
   * @param reqDate 요청일시
   * @return Map 처리된 결과를 반환한다. MapKey = "2/XML", value = 검색결과 XML
   */
  public Map getInfo (String serviceKey, String bindingKey, String messageId, String reqDate) throws Exception {

    TreeMap result = new TreeMap();

    cl.info("getInfo시작 : " + CCommonUtils.getXmlDate());
    cl.debug("서비스키 : " + serviceKey);
    cl.debug("바인딩키 : " + bindingKey);
    cl.debug("메시지ID : " + messageId);
    cl.debug("요청일시 : " + reqDate);

    CWebLogSearchXml xml_data = new CWebLogSearchXml(); // XML작성용클래스
    // 파라미터 값을 초기화한다.
    xml_data.setServiceKey(serviceKey);
    xml_data.setBindingKey(bindingKey);
    xml_data.setMessageId(messageId);
    // A null or empty reqDate is replaced by the 8 characters after the first '.' of messageId.
    // With no '.', it takes the first 8 characters. Fewer than 8 remaining characters throws.
    if (reqDate!=null && reqDate.length()>0) {
      xml_data.setReqDate(reqDate);
    } else {
      // 요청일시가 없으면 메시지ID의 첫 '.' 뒤 8자리를 사용한다.
      int firstIdx = messageId.indexOf(".") + 1;   
      xml_data.setReqDate(messageId.substring(firstIdx, firstIdx+8));
    }

    CMakeHeaderDetail xml_header = new CMakeHeaderDetail(); // Header만드는 객체


    // This must run before xmlMake, which reads the paths, wls, wle and cl set here. The setters
    // above are not affected by it.
    xml_data.configure(); // 환경설정을 초기화한다.

    cl.info("XML생성 시작 : " + CCommonUtils.getXmlDate());

    Document xmlDoc = xml_data.xmlMake();

    // 헤더정보를 만든다.
    cl.info("XML생성 끝/header 시작 : " + CCommonUtils.getXmlDate());
    // The header is added only after the body exists. The returned document replaces xmlDoc.
    xmlDoc = xml_header.setHeaderDetails(xmlDoc, soapInfor);
    cl.info("getInfo끝(header 끝) : " + CCommonUtils.getXmlDate());
    // TreeMap은 정렬을 시키기 때문에 구분자 + 데이터 순서로 입력하면 XML데이터 먼저 처리됨.
    result.put("2/" + "XML", outputter.outputString(xmlDoc));

    return result;
  }
}
