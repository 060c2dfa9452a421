/*
 * Parses a SOAP envelope into the caller's HashMap so later steps can read it as plain keys. Each
 * parse overload loads the document into SOAPDOC and reads the sender and receiver type and ID
 * plus the other header values listed in soapCommTag. It then checks required values and branches
 * on the PREACTION value to fill acknowledgment fields, error fields or a document code. Last it
 * collects X509Certificate contents as PEM text under CERTLIST. The first overload also reads
 * attachment references, and both rethrow any CMsgException after logging it.
 */
package g2b.client.messaging;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CLogging;

import static g2b.client.entity.CSoapEntity.soapAckTag;
import static g2b.client.entity.CSoapEntity.soapBodyTag;
import static g2b.client.entity.CSoapEntity.soapCommTag;
import static g2b.client.entity.CSoapEntity.soapErrTag;

import java.util.HashMap;
import java.util.Vector;

import oracle.xml.parser.v2.NSResolver;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.NodeList;

/******************************************************************************************
*
* PROGRAM DESCRIPTION
* -SOAP 문서를 파싱하여 header정보(송수신자, 문서코드, 첨부참조, 인증서)를 MAP구조에 담는다.
* -CParseSoap.parse(docInfo);
* -생성자로 받아야 할 매개변수 1.schemaACODE; 2.전자파일이름(xmlfilename);
*
* EXCEPTON DESCRIPTION
* -이상 발생시는 CMsgException을 던진다.
* -exception sequence
*    100 필수항목누락 / 객체는 필수항목태그
*    113 SOAP DOCUMENT 로딩실패
*
*******************************************************************************************/
public class CParseSoap{
	/**
	 * Logger and XML helper used by both parse methods; only the two-argument constructor creates
	 * them, so parse needs that constructor.
	 */
	CLogging     log = null;
    /**
     * Its GetValues and getNodeLength calls do every header lookup against SOAPDOC.
     */
    CXmlCommUtil xcu = null;
    /**
     * Created fresh for each load and set back to null right after the document is taken from it.
     */
    CCreateDom   cd  = null;

    private String schemaCODE   = "";
    private String xmlFileName  = "";
    /**
     * Namespace prefix put in place of the literal SOAP: in tag paths by the first parse; it stays
     * empty until that method runs.
     */
    private String soapTag      = "";
    	
    /**
     * Turns a null XPath result into an empty string, so the required checks can test with
     * equals("").
     */
    public String isNullStr(String input) {
    	
    	return input == null ? "" : input;
    }
	/**
	 * Document loaded by the latest parse call; it is shared state, so one instance should not
	 * parse two messages at once.
	 */
	XMLDocument SOAPDOC=null;

    public CParseSoap(){
    }
    /**
     * Both arguments go only to the logger, which tags its output with them.
     */
    public CParseSoap(String schemaACODE, String ReqUnikey){
        this.schemaCODE = schemaACODE;
        this.xmlFileName = ReqUnikey;
        xcu = new CXmlCommUtil();
        log = new CLogging(schemaACODE,xmlFileName);
    }
    /**
     * Reads the SOAP part from the first MIMES entry, a CDAttInfo whose SavedPath points at the
     * saved file, and decodes it with INPUTENCODING.
     */
    public void parse(HashMap docInfor) throws CMsgException, Exception{
        try{
    	   	Vector mimes               = (Vector)docInfor.get("MIMES");
    	   	// A missing SOAPNAMESPACE falls back to SOAP; an empty one keeps the current soapTag,
    	   	// because of the check below.
    	   	String tmpSoapTagName = (docInfor.get("SOAPNAMESPACE") !=null)?(String)docInfor.get("SOAPNAMESPACE") : "SOAP";
    	   	if(tmpSoapTagName != null && !"".equals(tmpSoapTagName)){
    	   		this.soapTag = tmpSoapTagName;
    	   	}
    	    try{
       	        cd = new CCreateDom();
       	        // The first MIME part is taken to be the envelope, so MIMES must hold at least one
       	        // CDAttInfo.
       	        cd.setXMLDOMLoadingEncoding(((CDAttInfo)mimes.get(0)).SavedPath,(String)docInfor.get("INPUTENCODING"));
           	    SOAPDOC= cd.getXMLDocument();
           	    cd = null;
            }catch(Exception e){
     	   	    log.error("[CParseSoap]func:parse().setXMLDOMLoading **" + e.toString());
                docInfor.put("에러상세내역",e.toString());
				// Any load failure becomes code 113, with the part's ContentID as location and the
				// exception text stored under the error detail key.
				throw new CMsgException("SOAP DOCUMENT 로딩실패",113,((CDAttInfo)mimes.get(0)).ContentID);
            }

    	    log.info("[CParseSoap]parse===[Dom after]["+ CCommonUtils.getXmlDate() +"]");

    	   	// Each path is rewritten for the actual prefix; for example, with soapenv as
    	   	// SOAPNAMESPACE, a segment SOAP:X becomes soapenv:X.
    	   	docInfor.put("FROMTYPE",xcu.GetValues(SOAPDOC,soapCommTag[1][3].replaceAll("SOAP:",this.soapTag+":")));
    	   	docInfor.put("송신자ID",xcu.GetValues(SOAPDOC,soapCommTag[0][3].replaceAll("SOAP:",this.soapTag+":")));

    	   	docInfor.put("TOTYPE",xcu.GetValues(SOAPDOC,soapCommTag[3][3].replaceAll("SOAP:",this.soapTag+":")));
    	   	docInfor.put("수신자ID",xcu.GetValues(SOAPDOC,soapCommTag[2][3].replaceAll("SOAP:",this.soapTag+":")));

            // Rows from index 4 on are the other header values; the first four rows are read by
            // the lines above.
            for(int i=4;i<soapCommTag.length;i++){

                log.debug("[CParseSoap] ** tag[" + soapCommTag[i][3].replaceAll("SOAP:",this.soapTag+":")+"]");
                docInfor.put(soapCommTag[i][0],xcu.GetValues(SOAPDOC,soapCommTag[i][3].replaceAll("SOAP:",this.soapTag+":")));
                log.debug("[CParseSoap] ** key[" + soapCommTag[i][0] +"]value[" + (String)docInfor.get(soapCommTag[i][0]) + "]");
            }
            log.info("[SParseSoap]parse===[parse after][" + CCommonUtils.getXmlDate() +"]");
            //필수항목체크
			for(int k=0;k<4;k++){
			    // The first four rows are always required, whatever their Y flag says, and the
			    // first empty one raises code 100 with its tag path as location.
			    if(((String)docInfor.get(soapCommTag[k][0])).equals("")){
                    log.error("필수항목누락["+soapCommTag[k][3].replaceAll("SOAP:",this.soapTag+":")+"]");

			        docInfor.put("에러상세내역","필수항목누락");

                    throw new CMsgException("필수항목누락",100,soapCommTag[k][3].replaceAll("SOAP:",this.soapTag+":"));
			    }
			}


            for(int i=4;i<soapCommTag.length;i++){
                // Only rows from index 4 marked Y in column 2 are required.
                if(soapCommTag[i][2].equals("Y")){
                    if(((String)docInfor.get(soapCommTag[i][0])).equals("")){
		                docInfor.put("에러상세내역","필수항목누락");
		                throw new CMsgException("필수항목누락",100,soapCommTag[i][3].replaceAll("SOAP:",this.soapTag+":"));
                    }
                }
            }

           //액션별 처리
           String caPreAction = (String)docInfor.get("PREACTION");
                       
           // PREACTION must have been filled by the header loop above, as one of the soapCommTag
           // rows.
           if(caPreAction.equals("Acknowledgment")){
                for(int j=0;j<soapAckTag.length;j++){

                    docInfor.put(soapAckTag[j][0],xcu.GetValues(SOAPDOC,soapAckTag[j][3].replaceAll("SOAP:",this.soapTag+":")));
                               
                    if(soapAckTag[j][2].equals("Y")){
                        if(((String)docInfor.get(soapAckTag[j][0])).equals("")){
                            throw new CMsgException("필수항목누락",100,soapAckTag[j][3].replaceAll("SOAP:",this.soapTag+":"));
                        }
                    }
                }
           }else if(caPreAction.equals("MessageError")) {
				for(int j=0;j<soapErrTag.length;j++){
                    docInfor.put(soapErrTag[j][0],xcu.GetValues(SOAPDOC,soapErrTag[j][3].replaceAll("SOAP:",this.soapTag+":")));
					if(soapErrTag[j][2].equals("Y")){
						if(((String)docInfor.get(soapErrTag[j][0])).equals("")){
		                    throw new CMsgException("필수항목누락",100,soapErrTag[j][3].replaceAll("SOAP:",this.soapTag+":"));
		                }
					}
				}
			}else{
               //문서코드
                int idx1 = caPreAction.indexOf(":");

                if(idx1 == -1){
                    // A plain action name becomes the document code in upper case.
                    docInfor.put("문서코드",caPreAction.toUpperCase());
                }else{
                    // With a prefix, only the text after the first colon is kept, e.g. ns:abcdefgh
                    // gives ABCDEFGH.
                    docInfor.put("문서코드",caPreAction.substring(idx1 +1).toUpperCase());
                }
           }
           String dcCode = (String)docInfor.get("문서코드");
           // Codes are cut to six characters, so ABCDEFGH is stored as ABCDEF; the length check
           // leaves shorter codes and the Acknowledgment and MessageError paths, which set no code
           // here, untouched.
           if(dcCode != null && dcCode.length() >6 ){
        	   dcCode = dcCode.substring(0, 6);
        	   docInfor.put("문서코드",dcCode);
           }
           
           log.info("[CParseSoap]parse===[action after][" + CCommonUtils.getXmlDate() +"]");
           //Reference 사용
           if(mimes.size() >1){
           	// References are read only when attachments exist beside the SOAP part; the count
           	// comes from the node path in soapBodyTag[0].
           	int numOfRefNodes = xcu.getFullAttacheNo(SOAPDOC,soapBodyTag[0][3].replaceAll("SOAP:",this.soapTag+":"));
           	log.debug("soap reference :["+numOfRefNodes+"]");
           	Vector vRefer = new Vector();
           	for(int k=0;k<numOfRefNodes;k++){
           		String tmpRefDesc = null;
           		CDAttInfo refer = new CDAttInfo();
           		
           		// The k-th href and the k-th description are read by the same index, so both lists
           		// must line up in document order.
           		refer.ReferCID = xcu.GetValues(SOAPDOC, soapBodyTag[1][3].replaceAll("SOAP:",this.soapTag+":"),k);
           		log.debug("soap reference href :["+refer.ReferCID+"]");
           		tmpRefDesc =xcu.GetValues(SOAPDOC, soapBodyTag[2][3].replaceAll("SOAP:",this.soapTag+":"),k);
           		log.debug("soap reference desc :["+tmpRefDesc+"]");
           		// A description such as name^file.pdf is split at its first caret into the name
           		// and file; without a caret both fields get the whole text.
           		if(tmpRefDesc.indexOf("^") !=-1){
           			refer.ReferAttName = tmpRefDesc.substring(0,tmpRefDesc.indexOf("^"));
           			refer.ReferAttFile = tmpRefDesc.substring(tmpRefDesc.indexOf("^")+1,tmpRefDesc.length());
           		} else {
           			refer.ReferAttName = tmpRefDesc;
           			refer.ReferAttFile = tmpRefDesc;
           		}
           		vRefer.addElement(refer);
           	}
           	// Stored as a Vector of CDAttInfo in the same order as the reference nodes.
           	docInfor.put("References",vRefer);
           }
           
		   /******************************************************************************************
		    * get certificate
		    ******************************************************************************************/				
		   NodeList curNodeList = SOAPDOC.getElementsByTagName("X509Certificate");
		   log.debug("[CParseSoap] 인증서 태그 갯수 : " + curNodeList.getLength());
		   String certcont = "";
		   // A message with no certificate element only logs a warning and ends up with an empty
		   // CERTLIST.
		   if(curNodeList.item(0) != null ) {
		       certcont=xcu.getNodeValue(curNodeList.item(0));
		   }else{
			   log.info("[CParseSoap] Warning!!!!!! 인증서 태그가 없습니다.");
		   }
		   Vector x509certlist = new Vector();
		   
		   // Walks the certificate nodes in document order, wrapping each value in PEM begin and
		   // end lines; it stops when the next node index returns null.
		   for(int i=0; curNodeList.item(0) != null; i++) {

			   StringBuffer certBuf = new StringBuffer();
			   certBuf.append("-----BEGIN CERTIFICATE-----\n")
					  .append(certcont)
					  .append("-----END CERTIFICATE-----\n");

			   x509certlist.addElement(certBuf.toString());
			   
			   if(curNodeList.item(i+1)==null) {
				   break;
			   }else{
				   certcont = xcu.getNodeValue(curNodeList.item(i+1));
			   }
		   }
		   
		   // Callers get one PEM string for each X509Certificate element found anywhere in the
		   // document.
		   docInfor.put("CERTLIST", x509certlist);
		   log.info("[SParseSoap]parse===[end][" + CCommonUtils.getXmlDate() +"]");
           return;
        }catch(CMsgException me){
            log.error("[CParseSoap]func:parse()**" + me.getMessage());

            // Rebuilds the exception with the same message, code and location after logging it;
            // other exceptions pass through unwrapped.
            throw new CMsgException(me.getMessage(),me.getSeq(),me.getLocation());
        }
        
    }
    /**
     * savePath holds either the envelope text itself or a file path, and the XML declaration
     * marker decides which.
     */
    public void parse(HashMap docInfor, String savePath) throws CMsgException, Exception{
        try{

       	    try{
                //XML DOMdocument로딩
               cd = new CCreateDom();
               // Any string containing an XML declaration is parsed as text; anything else is
               // opened as a file.
               if (savePath.indexOf("<?xml") >=0){
            	   cd.setStrDOMLoading(savePath);
               } else {
            	   cd.setXMLDOMLoading(savePath);
               }
               SOAPDOC = cd.getXMLDocument();
               cd = null;
            }catch(Exception e){
                log.error("[CParseSoap]func:parse().setXMLDOMLoading **" + e.getMessage());
                docInfor.put("에러상세내역",e.getMessage());
                
                
                // Unlike the first overload, the location is left empty, since no MIME part is
                // involved.
                throw new CMsgException("SOAP DOCUMENT 로딩실패",113, "");
            }

           log.info("[SParseSoap]parse===[Dom after][" + CCommonUtils.getXmlDate()+"]");
           /*-------------------------------------------------------------------------------------
            * From type , id
            * ---------------------------------------------------------------------------------*/
           
           NSResolver ns = new myResolver();
           
           // The tag paths are used as written here, with no prefix rewrite; their prefixes are
           // resolved through myResolver.
           int numOfFromNodes = xcu.getNodeLength(SOAPDOC,soapCommTag[1][3],ns);
           log.debug("[CParseSoap]func:parse ** fromidcnt" + numOfFromNodes);

           String fidarray[][] = new String[numOfFromNodes][2];
           for(int n = 0;n< numOfFromNodes;n++){
               fidarray[n][0] = xcu.GetValues(SOAPDOC,soapCommTag[1][3],n,ns);

               fidarray[n][1] = xcu.GetValues(SOAPDOC,soapCommTag[0][3],n,ns);

               // Only a pair whose type is g2b, ignoring case, is stored, and with several such
               // pairs the last one wins.
               if(fidarray[n][0].toLowerCase().equals("g2b")){
                   docInfor.put("FROMTYPE",fidarray[n][0]);
                   docInfor.put("송신자ID",fidarray[n][1]);
               }
            }
           /*-------------------------------------------------------------------------------------
            * To type , id
            * ---------------------------------------------------------------------------------*/

           int numOfToNodes = xcu.getNodeLength(SOAPDOC,soapCommTag[3][3],ns);
           log.debug("[CParseSoap]func:parse ** tocnt"+ numOfToNodes);

           String tidarray[][] = new String[numOfToNodes][2];
           for(int n= 0;n<numOfToNodes;n++){
               tidarray[n][0] = xcu.GetValues(SOAPDOC,soapCommTag[3][3],n,ns);
               log.debug("[CParseSoap] tidarray["+n+"][0]"+tidarray[n][0]);

               tidarray[n][1] = xcu.GetValues(SOAPDOC,soapCommTag[2][3],n,ns);
               log.debug("[CParseSoap] tidarray["+n+"][1]"+tidarray[n][1]);

			   // Same selection as for the sender, so the receiver keys are set only by a pair
			   // whose type is g2b.
			   if(tidarray[n][0].toLowerCase().equals("g2b")){
                   docInfor.put("TOTYPE",tidarray[n][0]);
                   docInfor.put("수신자ID",tidarray[n][1]);
			   }
			}

            for(int i=4;i<soapCommTag.length;i++){
                log.debug("[CParseSoap] ** tag[" + soapCommTag[i][3] +"]");
                // Evaluates the path as XPath on the document and stores an empty string when
                // nothing matches.
                docInfor.put(soapCommTag[i][0],isNullStr(SOAPDOC.valueOf(soapCommTag[i][3],ns)));

                log.debug("[CParseSoap] ** key[" + soapCommTag[i][0] +"]value[" + (String)docInfor.get(soapCommTag[i][0]) + "]");
            }
			//필수항목체크
			for(int k=0;k<4;k++){
			    // Same rule as the first overload: the first four rows must be non-empty, giving
			    // code 100 with the plain tag path as location.
			    if(((String)docInfor.get(soapCommTag[k][0])).equals("")){
			        log.error("필수항목누락["+soapCommTag[k][3]+"]");
					docInfor.put("에러상세내역","필수항목누락");
			        throw new CMsgException("필수항목누락",100,soapCommTag[k][3]);
			    }
			}
            for(int i=4;i<soapCommTag.length;i++){
                if(soapCommTag[i][2].equals("Y")){
                    if(((String)docInfor.get(soapCommTag[i][0])).equals("")){
		                docInfor.put("에러상세내역","필수항목누락");
                        throw new CMsgException("필수항목누락",100,soapCommTag[i][3]);
                    }
                }
            }

           //액션별 처리
           String caPreAction = (String)docInfor.get("PREACTION");
                       
           // Acknowledgment and MessageError fill their own tag tables and raise code 100 for any
           // empty row marked Y; they do not set the error detail key first.
           if(caPreAction.equals("Acknowledgment")){
                for(int j=0;j<soapAckTag.length;j++){
                    docInfor.put(soapAckTag[j][0],isNullStr(SOAPDOC.valueOf(soapAckTag[j][3],ns)));
                               
                    if(soapAckTag[j][2].equals("Y")){
                        if(((String)docInfor.get(soapAckTag[j][0])).equals("")){
                            throw new CMsgException("필수항목누락",100,soapAckTag[j][3]);
                        }
                    }
                }
           }else if(caPreAction.equals("MessageError")){
				for(int j=0;j<soapErrTag.length;j++){
                    docInfor.put(soapErrTag[j][0],isNullStr(SOAPDOC.valueOf(soapErrTag[j][3],ns)));
					if(soapErrTag[j][2].equals("Y") ){
						if(((String)docInfor.get(soapErrTag[j][0])).equals("")){
		                    throw new CMsgException("필수항목누락",100,soapErrTag[j][3]);
		                }
					}
				}
			}else{
               //문서코드
                int idx1 = caPreAction.indexOf(":");

                if(idx1 == -1){
                    docInfor.put("문서코드",caPreAction.toUpperCase());
                }else{
                    // The prefix is stripped as in the first overload; this overload reads no
                    // attachment references.
                    docInfor.put("문서코드",caPreAction.substring(idx1 +1).toUpperCase());
                }

           }
           log.info("[SParseSoap]parse===[action after][" + CCommonUtils.getXmlDate() +"]");

           String dcCode = (String)docInfor.get("문서코드");
           // Keeps at most the first six characters of the document code.
           if(dcCode != null && dcCode.length() >6 ){
        	   dcCode = dcCode.substring(0, 6);
        	   docInfor.put("문서코드",dcCode);
           }
           
		    /******************************************************************************************
		     * get certificate
		    *******************************************************************************************/
			NodeList curNodeList = SOAPDOC.getElementsByTagName("X509Certificate");
			
			String certcont = "";
			if(curNodeList.item(0) != null ) {
			    certcont=xcu.getNodeValue(curNodeList.item(0));
			}else{
				log.info("[CParseSoap] Warning!!!!!! 인증서 태그가 없습니다.");
			}
			Vector x509certlist = new Vector();
			
			// Same PEM wrapping as the first overload, one entry for each certificate element.
			for(int i=0; curNodeList.item(0) != null; i++) {
	
				StringBuffer certBuf = new StringBuffer();
				certBuf.append("-----BEGIN CERTIFICATE-----\n")
					   .append(certcont)
					   .append("-----END CERTIFICATE-----\n");
	
				x509certlist.addElement(certBuf.toString());
				
				if(curNodeList.item(i+1)==null) {
					break;
				}else{
					certcont = xcu.getNodeValue(curNodeList.item(i+1));
				}
			}

			docInfor.put("CERTLIST", x509certlist);
			
           return;
        }catch(CMsgException me){
            log.error("[CParseSoap]func:parse()**" + me.getMessage());

            throw new CMsgException(me.getMessage(),me.getSeq(),me.getLocation());
        }
    }
    
    /**
     * Resolves the two prefixes the XPath lookups use: SOAP to the SOAP 1.1 envelope namespace and
     * eb to the ebXML message header 2.0 schema. Any other prefix gets null.
     */
    static class myResolver implements oracle.xml.parser.v2.NSResolver {
    	public String resolveNamespacePrefix (String prefix) {
               
            if(prefix.equals("SOAP")) return "http://schemas.xmlsoap.org/soap/envelope/";
            if(prefix.equals("eb")) return "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd";
            return null;
        }
    }
}
