/*
 * Sends documents (mode D) or information requests (mode W) to a remote service and returns the
 * outcome as a map keyed "0/KEY", "1/SOAP" and "2/XML". A document send works out a document code,
 * builds a request key and a log, then hands the file paths to CSndMsgPro.sndDocProcess. An
 * information send gets a SOAP envelope, endpoint and keys from SWsdlToSoapMake and ends in the
 * five-argument doInfoSoapSend, which calls CSndMsgPro.sndProcess. Most overloads only add a
 * default degree of 1 or wrap one value in an array. Calls overwrite instance fields such as smp,
 * msgCode and LOG, and exceptions caught in the send methods become a TreeMap holding only
 * "1/SOAP".
 */
package g2b.client.messaging;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CConfigInfo;
import g2b.client.common.CLogging;
import g2b.client.common.CXmlCommonUtils;
import g2b.client.entity.CHeaderDetailsEntity;
import g2b.client.entity.CSoapEntity;
import g2b.common.soap.SWsdlToSoapMake;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.jdom.Document;

/**
 *  Sends electronic documents and information requests.
 */
public class CDocSend {
    /**
     * Document code for the current send: either the six-character action itself or the value
     * getXmlInfo reads from the header. It is never reset, so a failed header read keeps whatever
     * code an earlier send left here.
     */
    private String msgCode = "";
    /**
     * Supplies the temporary directory and the user, business and server identifiers that go into
     * the eb header.
     */
    private CConfigInfo config = null;
    /**
     * Created for each document send only; information sends never assign it.
     */
    private CLogging LOG = null;
    /**
     * Replaced on every send. Document sends build it from the action and request key. Information
     * sends first build it with no arguments to make the header, then again with the code and keys
     * to send.
     */
    private CSndMsgPro smp = null;
    private String schemaCODE = "";
    /**
     * Request key built from the uppercased document code and the "D" marker; it names the log and
     * is passed to CSndMsgPro.
     */
    private String ReqUnikey = "";
    /**
     * Set only by the XML-string overload of doDocSend, around its inner call, so that the array
     * overload deletes filePaths[0] after sending.
     */
    private boolean isDelete = false;

    public CDocSend(){
        config = new CConfigInfo();
    }

    public CDocSend(String rootPath){
        config = new CConfigInfo(rootPath);
    }

    /**
     * Command-line entry. args[0] is the install root, args[1] the mode D or W, args[2] the
     * document code or service key and args[3] the degree; every later argument is a file path or
     * request parameter. At least four arguments are expected.
     */
    public static void main(String[] args) {

        // No arguments or a help flag prints the fixed help text and returns without sending.
        if(args.length <= 0 || args[0].equals("?") || args[0].equals("-h") || args[0].equals("-help")){
            System.out.println("[\uc0ac\uc6a9\ubc95] : java g2b.client.messaging.CDocSend [\ud30c\ub77c\ubbf8\ud130\uac12.....]");
            System.out.println("");
            System.out.println("[\ud30c\ub77c\ubbf8\ud130\uac12 \uc124\uba85] : ");
            System.out.println("    \uccab\ubc88\uc9f8 \ud30c\ub77c\ubbf8\ud130 : GePS Client API\uc124\uce58 Home \ub514\ub809\ud1a0\ub9ac.");
            System.out.println("    \ub450\ubc88\uc9f8 \ud30c\ub77c\ubbf8\ud130 : \ubb38\uc11c\uc1a1\uc2e0(D)/\uc815\ubcf4\uc694\uccad(W) \uad6c\ubd84\uc790\uac12");
            System.out.println("    \uc138\ubc88\uc9f8 \ud30c\ub77c\ubbf8\ud130 : \ubb38\uc11c\ucf54\ub4dc/\uc11c\ube44\uc2a4\ud0a4");
            System.out.println("    \ub124\ubc88\uc9f8 \ud30c\ub77c\ubbf8\ud130 : \ubcf4\uc548 XPATH\ucc28\uc218 - \uae30\ubcf8\uac12 1");
            System.out.println("    \ub2e4\uc12f\ubc88\uc9f8 \ud30c\ub77c\ubbf8\ud130 : \uc1a1\uc2e0\ud560 \ud30c\uc77c \uc800\uc7a5\uacbd\ub85c1/\uc6f9\uc11c\ube44\uc2a4 \uc694\uccad \ud30c\ub77c\ubbf8\ud130\uac121");
            System.out.println("    \uc5ec\uc12f\ubc88\uc9f8 \ud30c\ub77c\ubbf8\ud130 : \uc1a1\uc2e0\ud560 \ud30c\uc77c \uc800\uc7a5\uacbd\ub85c2/\uc6f9\uc11c\ube44\uc2a4 \uc694\uccad \ud30c\ub77c\ubbf8\ud130\uac122");
            System.out.println("    .....");
            System.out.println("");
            System.out.println("[\uc0ac\uc6a9\uc608] : ");
            System.out.println("    \ubb38\uc11c\uc1a1\uc2e0 : java g2b.client.messaging.CDocSend \"/devl/stdcli/\" \"D\" \"GPURDG\" \"1\" \"/devl/stdcli/g2bAPI/fileRep/temp/GPURDG20040712180000.xml\" \"/devl/stdcli/g2bAPI/fileReq/temp/append.txt\" ");
            System.out.println("    \uc815\ubcf4\uc694\uccad : java g2b.client.messaging.CDocSend \"/devl/stdcli/\" \"W\" \"uddi:71235k0p-39k3-m7o9-049o-881pl66o99no\" \"1\" \"10037087\" \"61100112303\" ");
            return ;
        }

        String rootPath = args[0];
        rootPath = CCommonUtils.convertString(rootPath, "\\", "/");
        if(rootPath.indexOf(":") >= 0){
            rootPath = rootPath.substring(rootPath.indexOf(":")+1);
        }
        if(!rootPath.endsWith("/")){
            rootPath += "/";
        }

        CDocSend snd = new CDocSend(args[0]);

        String action = args[2];

        String degree = args[3];
        // An empty degree falls back to 1, the same default the shorter overloads use; non-numeric
        // text makes Integer.parseInt throw out of main.
        if(degree.length() <= 0){
            degree = "1";
        }
        // remaining arguments are file paths (D) or request parameters (W)
        int len = args.length - 4;
        // With six arguments len is 2 and params holds args[4] and args[5]. With exactly four it
        // is empty, which doDocSend rejects as having no document.
        String[] params = new String[len];
        for(int i=0; i<len; i++){
            params[i] = args[i+4];
        }

        String resultKey = "";
        String resultXml = "";
        // Both modes read the same keys: the XML reply in "2/XML" is preferred, and "1/SOAP" is
        // the fallback, which is also where failure maps put their message.
        if(args[1].equals("D")){
            Map result = snd.doDocSend(action, params, Integer.parseInt(degree));
            resultKey = (String)result.get("0/KEY");
            resultXml = (String)result.get("2/XML");
            if(resultXml == null || resultXml.length()<=0){
                resultXml = (String)result.get("1/SOAP");
            }
        }
        else if(args[1].equals("W")){
            Map result = snd.doInfoSend(action, params, Integer.parseInt(degree));
            resultKey = (String)result.get("0/KEY");
            resultXml = (String)result.get("2/XML");
            if(resultXml == null || resultXml.length()<=0){
                resultXml = (String)result.get("1/SOAP");
            }
        }
        else{
            // Any other mode sends nothing and leaves resultXml empty, so the failure line below
            // also prints.
            System.out.println("\ubb38\uc11c\uc1a1\uc2e0 \ud639\uc740 \uc815\ubcf4\uc694\uccad\ub9cc \uc694\uccad\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.");
        }
        if(resultXml == null || resultXml.length()<=0){
            System.out.println("\ubb38\uc11c\uc1a1\uc2e0/\uc815\ubcf4\uc694\uccad\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.");
        }
        else{
            System.out.println(resultXml);
        }
        // The key is printed even after a failure; failure maps carry no "0/KEY", so it is null
        // then.
        System.out.println(resultKey);
    }

    public Map doDocSend(String action, String[] filePaths){
        return doDocSend(action, filePaths, 1);
    }

    /**
     * Wraps the one path in an array and reaches the array overload with degree 1; the XML-string
     * overload relies on this.
     */
    public Map doDocSend(String action, String filePath){
        String[] filePaths = new String[1];
        filePaths[0] = filePath;
        return doDocSend(action, filePaths);
    }

    public Map doDocSend(String action, String filePath, int degree){
        String[] filePaths = new String[1];
        filePaths[0] = filePath;
        return doDocSend(action, filePaths, degree);
    }

    /**
     * Works out the document code, builds the request key and log, and passes all paths with the
     * degree to CSndMsgPro.sndDocProcess, whose map is returned unchanged.
     */
    public Map doDocSend(String action, String[] filePaths, int degree){
        try{
            // An empty array throws into the catch below, so callers get a failure map rather than
            // an exception. A null array goes the same way through a NullPointerException.
            if(filePaths.length <= 0){
                throw new Exception("\uc1a1\uc2e0\ud558\uace0\uc790 \ud558\ub294 \ubb38\uc11c\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.");
            }else{
                // An action of exactly six characters, such as "GPURDG", is taken as the code
                // itself. Anything else, every "uddi:" key included, makes the first file's header
                // supply the code.
                if(action.length()!=6){
                    // not a document code: read it from the document header
                    getXmlInfo( filePaths[0]);
                }
                else{
                    msgCode = action;
                }
                // The key is built from the uppercased code, however the action was cased.
                ReqUnikey = CCommonUtils.getFileName(msgCode.toUpperCase(), "D");

                // Service keys that begin with "uddi:" log under the fixed name SNDDOC; other
                // actions log under their own text.
                if(action.startsWith("uddi:")){
                    LOG = new CLogging("SNDDOC", ReqUnikey);
                }
                else{
                    LOG = new CLogging(action, ReqUnikey);
                }
                LOG.info("[CDocSend] method:doDocSend() values of parameters : "+action+", "+filePaths[0]);

                // CSndMsgPro receives the original action, not the resolved msgCode, together with
                // the request key.
                smp = new CSndMsgPro(action, ReqUnikey);
                Map resultMap = smp.sndDocProcess(filePaths, degree);
                // remove the temporary file created for an XML string
                if(isDelete){
                        File f = new File(filePaths[0]);
                        if(f.exists()){
                                f.delete();
                                return resultMap;
                        }
                }
                return resultMap;
            }
        }
        catch(Exception e){
            e.printStackTrace();
            // An exception becomes a TreeMap whose only entry is "1/SOAP": a fixed prefix plus the
            // exception message, which is the shape main and other callers check.
            TreeMap tm = new TreeMap() ;
            tm.put("1/SOAP", "\uc1a1\uc2e0 \uc2e4\ud328 : "+e.getMessage());
            return tm ;
        }
    }

    /**
     * With div "F" the second argument is a file path. With "X" it is XML text, which is written
     * to a temporary file and sent from there. Any other value prints a message and returns null,
     * not a map.
     */
    public Map doDocSend(String action, String xmlString, String div){
        if(div.equals("F")){
            return doDocSend(action, xmlString);
        }
        // an XML string is saved to a temporary file and sent from there
        else if(div.equals("X")){
            // isDelete must be true during the inner call so that the array overload removes the
            // temporary file. It is reset afterwards because the field outlives this call.
            isDelete =true;
            String tempFileName = config.getTempPath()+CCommonUtils.getFileName("T") + ".xml";

            File f = new File(xmlString ,tempFileName);
            if(f.exists()){
                f.delete();
            }

            CCommonUtils.saveFile(xmlString, tempFileName);
            Map resultMap = doDocSend(action, tempFileName);
            isDelete = false;
            return resultMap;
        }
        else{
            System.out.println("\uad6c\ubd84\uc790 \uac12\uc774 \uc798\ubabb\ub418\uc5c8\uc2b5\ub2c8\ub2e4. \uad6c\ubd84\uc790\ub294 F[\ud30c\uc77c] \ud639\uc740 X[XML\ubb38\uc11c]\uc785\ub2c8\ub2e4.");
            return null;
        }
    }

    public Map doInfoSend(String action, String param){
        String[] params = new String[1];
        params[0] = param;
        return doInfoSend(action, params);
    }

    public Map doInfoSend(String action, String[] params){
        return doInfoSend(action, params, 1);
    }

    public Map doInfoSend(String action, String param, int degree){
        String[] params = new String[1];
        params[0] = param;
        return doInfoSend(action, params, degree);
    }
    /**
     * Builds the eb header from the configuration, has SWsdlToSoapMake turn the action and
     * parameters into an envelope with an endpoint and keys, and sends through the five-argument
     * doInfoSoapSend.
     */
    public Map doInfoSend(String action, String[] params, int degree){
        try{
            smp = new CSndMsgPro();
            HashMap hm = smp.getebHeader(config.getUserID(),config.getBusinessKey(),
                                       config.getServerID(), config.getServerBusinessKey());

            SWsdlToSoapMake swtmk = new SWsdlToSoapMake();
            Vector soap_contents = swtmk.make("input", action, params, hm);
            String soap = "";
            String endpoint = "";
            String svrKey = "";
            String bndKey = "";
            // Only a four-element result is unpacked, as envelope, endpoint, server key and
            // binding key. Any other size leaves all four empty, and they are passed on as they
            // are.
            if(soap_contents.size()==4){
                soap = (String)soap_contents.elementAt(0);
                endpoint = (String)soap_contents.elementAt(1);
                svrKey = (String)soap_contents.elementAt(2);
                bndKey = (String)soap_contents.elementAt(3);
            }
            return doInfoSoapSend(soap, endpoint, svrKey, bndKey, degree);
        }
        catch(Exception e){
            e.printStackTrace();
            TreeMap tm = new TreeMap() ;
            tm.put("1/SOAP", "\uc1a1\uc2e0 \uc2e4\ud328 : "+e.getMessage());
            return tm ;
        }
    }

    public Map doInfoSoapSend(String action, String soapString){
        return doInfoSoapSend(action, soapString, 1);
    }

    /**
     * For a caller that already has the SOAP text: only the endpoint and keys are looked up, from
     * the WSDL for the action.
     */
    public Map doInfoSoapSend(String action, String soapString, int degree){
        try{
            SWsdlToSoapMake swtmk = new SWsdlToSoapMake();
            // the WSDL for the action supplies the endpoint and keys
            Vector wsdlInfo = swtmk.getWSDLDocument(action);
            // Element 0 of the WSDL vector is not read; elements 1, 2 and 3 give the endpoint,
            // server key and binding key.
            String endPoint = (String)wsdlInfo.get(1);
            String svrKey = (String)wsdlInfo.get(2);
            String bndKey = (String)wsdlInfo.get(3);
            return doInfoSoapSend(soapString, endPoint, svrKey, bndKey, degree);
        }
        catch(Exception e){
            e.printStackTrace();
            TreeMap tm = new TreeMap() ;
            tm.put("1/SOAP", "\uc1a1\uc2e0 \uc2e4\ud328 : "+e.getMessage());
            return tm ;
        }
    }

    /**
     * Last step of every information send. It reads the action value from the envelope, cuts the
     * document code out of it and lets CSndMsgPro.sndProcess post the envelope to the endpoint.
     */
    public Map doInfoSoapSend(String soapString, String endPoint, String svrKey, String bndKey, int degree){
        try{
            Document soapDoc = CXmlCommonUtils.getDocument(soapString);
            String act = CXmlCommonUtils.getValues(soapDoc, CSoapEntity.soapCommTag[7][3]);
            System.out.println("[CDocSend] \uc815\ubcf4 \uc694\uccad\uc758 Action\uac12 : "+act);
            // six characters following the first ':' of the action value
            act = act.substring(act.indexOf(":")+1, act.indexOf(":")+7);

            // For the value "urn:GPURDG01", indexOf(":") is 3 and substring(4, 10) gives "GPURDG".
            // With no colon, indexOf is -1 and the first six characters are used. Fewer than six
            // characters after the colon makes substring throw, which ends in the failure map.
            smp = new CSndMsgPro(act.toUpperCase(), svrKey, bndKey);
            return smp.sndProcess(soapString, endPoint);
        }
        catch(Exception e){
            e.printStackTrace();
            TreeMap tm = new TreeMap() ;
            tm.put("1/SOAP", "\uc1a1\uc2e0 \uc2e4\ud328 : "+e.getMessage());
            return tm ;
        }
    }

    public Map doInfoXmlSend(String action, String xmlDocument){
        return doInfoXmlSend(action, xmlDocument, 1);
    }

    /**
     * Works like doInfoSend, but hands make a whole XML document string instead of a parameter
     * array.
     */
    public Map doInfoXmlSend(String action, String xmlDocument, int degree){
        try{
            smp = new CSndMsgPro();
            HashMap hm = smp.getebHeader(config.getUserID(),config.getBusinessKey(),
                                       config.getServerID(), config.getServerBusinessKey());

            SWsdlToSoapMake swtmk = new SWsdlToSoapMake();
            Vector soap_contents = swtmk.make("input", action, xmlDocument, hm);
            String soap = "";
            String endpoint = "";
            String svrKey = "";
            String bndKey = "";
            // This path unpacks the result only when make returns five elements, and uses the
            // first four in the same order as doInfoSend.
            if(soap_contents.size()==5){
                soap = (String)soap_contents.elementAt(0);
                endpoint = (String)soap_contents.elementAt(1);
                svrKey = (String)soap_contents.elementAt(2);
                bndKey = (String)soap_contents.elementAt(3);
            }
            return doInfoSoapSend(soap, endpoint, svrKey, bndKey, degree);
        }
        catch(Exception e){
            e.printStackTrace();
            TreeMap tm = new TreeMap() ;
            tm.put("1/SOAP", "\uc1a1\uc2e0 \uc2e4\ud328 : "+e.getMessage());
            return tm ;
        }
    }
    // reads the document code from the header of the document
    private void getXmlInfo(String xmlPath){
        try{
            Document xmlDoc = CXmlCommonUtils.getDocument(xmlPath);
            // On failure the trace is printed and msgCode keeps its earlier value, which may be
            // empty or may come from a previous send.
            msgCode = CXmlCommonUtils.getValues(xmlDoc, CHeaderDetailsEntity.HeaderInforv2[3][3]);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
