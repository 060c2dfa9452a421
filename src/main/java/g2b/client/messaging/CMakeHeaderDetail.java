/*
 * Writes sender, receiver and message fields into the header of a JDOM document, at the locations
 * held in column 3 of CHeaderDetailsEntity.HeaderInforv2 rows 0 to 9. Row 3 is left untouched, and
 * it is the row CDocSend.getXmlInfo reads back as the document code.
 */
package g2b.client.messaging;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CXmlCommonUtils;
import g2b.client.entity.CHeaderDetailsEntity;

import java.util.HashMap;

import org.jdom.Document;

/**
 * Fills in the header details of a document.
 */

public class CMakeHeaderDetail {


    public CMakeHeaderDetail(){
    }

    /**
     * Changes wsrDoc in place and returns the same object. A key missing from soapInfor is written
     * as the text null wherever it is joined to other text.
     */
    public Document setHeaderDetails(Document wsrDoc, HashMap soapInfor){
        String fromId = (String)soapInfor.get("\uc218\uc2e0\uc790ID");
        CXmlCommonUtils.setValues(wsrDoc, CHeaderDetailsEntity.HeaderInforv2[0][3], fromId+":"+(String)soapInfor.get("TOTYPE"));
        CXmlCommonUtils.setValues(wsrDoc, CHeaderDetailsEntity.HeaderInforv2[1][3], (String)soapInfor.get("\uc1a1\uc2e0\uc790ID")+":"+(String)soapInfor.get("FROMTYPE"));

        CXmlCommonUtils.setValues(wsrDoc, CHeaderDetailsEntity.HeaderInforv2[2][3],"9");
        CXmlCommonUtils.setValues(wsrDoc, CHeaderDetailsEntity.HeaderInforv2[4][3], (String)soapInfor.get("DESCRIPTION"));
        CXmlCommonUtils.setValues(wsrDoc, CHeaderDetailsEntity.HeaderInforv2[5][3],"1.0");
        CXmlCommonUtils.setValues(wsrDoc, CHeaderDetailsEntity.HeaderInforv2[6][3],"");
        // document UID: id.datetime.random.
        CXmlCommonUtils.setValues(wsrDoc, CHeaderDetailsEntity.HeaderInforv2[7][3],fromId+"."+CCommonUtils.getDateTime()+"."+CCommonUtils.getRandom()+".");
        CXmlCommonUtils.setValues(wsrDoc, CHeaderDetailsEntity.HeaderInforv2[8][3], (String)soapInfor.get("MESSAGE_ID"));
        CXmlCommonUtils.setValues(wsrDoc, CHeaderDetailsEntity.HeaderInforv2[9][3],"");
        return wsrDoc;
    }
}
