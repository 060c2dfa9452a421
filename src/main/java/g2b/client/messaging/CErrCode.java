/*
 * Converts between the error numbers 100 to 111 and named error codes with a severity. setErrCode
 * parses a number string into ErrCode and Severity, while setErrNum matches a name without regard
 * to case and stores the number in ErrNum. The two directions fill separate fields and never
 * update each other, so each getter reflects only its own setter. Unknown input maps to the
 * Unknown code, number 108, with severity Error.
 */
package g2b.client.messaging;

/**
 *  Maps error numbers to error codes and their severities.
 */
public class CErrCode {

   /**
    * Holds the last parsed number and is used only to pick the switch case.
    */
   private int iErrCode = 0;
   private String ErrCode = "";
   private String ErrNum = "";
   private String Severity = "";

   public CErrCode() {
   }

   public String getErrCode(){
      return this.ErrCode;
   }

   public String getSeverity(){
      return this.Severity;
   }

   public String getErrNum(){
      return this.ErrNum;
   }

   /**
    * Integer.parseInt throws NumberFormatException for non-numeric or null text before any field
    * changes, so ErrCode and Severity keep their previous values.
    */
   public void setErrCode(String errNum){
      this.iErrCode = Integer.parseInt(errNum);

      switch(this.iErrCode){
         case 100:
            this.ErrCode = "ValueNotRecognized";
            this.Severity = "Error";
            break;
         case 101:
            this.ErrCode = "NotSupported";
            this.Severity = "Error";
            break;
         case 102:
            this.ErrCode = "Inconsistent";
            this.Severity = "Error";
            break;
         case 103:
            this.ErrCode = "OtherXml";
            this.Severity = "Error";
            break;
         case 104:
            this.ErrCode = "DeliveryFailure";
            this.Severity = "Error";
            break;
         case 105:
            this.ErrCode = "TimeToLiveExpired";
            this.Severity = "Error";
            break;
         case 106:
            this.ErrCode = "SecurityFailure";
            this.Severity = "Error";
            break;
         case 107:
            this.ErrCode = "MimeProblem";
            this.Severity = "Error";
            break;
         case 108:
            this.ErrCode = "Unknown";
            this.Severity = "Error";
            break;
         // Only 109 and 110 have severity Warning; every other number, unknown ones included, is
         // Error.
         case 109:
            this.ErrCode = "ApplicationFault";
            this.Severity = "Warning";
            break;
         case 110:
            this.ErrCode = "MandantoryCheckError";
            this.Severity = "Warning";
            break;
         case 111:
            this.ErrCode = "SystemError";
            this.Severity = "Error";
            break;

         // An out-of-range number such as 200 gives the same result as 108.
         default:
            this.ErrCode = "Unknown";
            this.Severity = "Error";
            break;
      }
   }

   /**
    * Reverse of setErrCode. "applicationFault" uppercases to APPLICATIONFAULT and yields "109",
    * which setErrCode maps back to ApplicationFault with severity Warning. A null name throws
    * NullPointerException from toUpperCase.
    */
   public void setErrNum(String errCode){
      String compareCode = errCode.toUpperCase();

      if(compareCode.equals("VALUENOTRECOGNIZED"))
         this.ErrNum = "100";
      else if(compareCode.equals("NOTSUPPORTED"))
         this.ErrNum = "101";
      else if(compareCode.equals("INCONSISTENT"))
         this.ErrNum = "102";
      else if(compareCode.equals("OTHERXML"))
         this.ErrNum = "103";
      else if(compareCode.equals("DELIVERYFAILURE"))
         this.ErrNum = "104";
      else if(compareCode.equals("TIMETOLIVEEXPIRED"))
         this.ErrNum = "105";
      else if(compareCode.equals("SECURITYFAILURE"))
         this.ErrNum = "106";
      else if(compareCode.equals("MIMEPROBLEM"))
         this.ErrNum = "107";
      else if(compareCode.equals("UNKNOWN"))
         this.ErrNum = "108";
      else if(compareCode.equals("APPLICATIONFAULT"))
         this.ErrNum = "109";
      else if(compareCode.equals("MANDANTORYCHECKERROR"))
         this.ErrNum = "110";
      else if(compareCode.equals("SYSTEMERROR"))
         this.ErrNum = "111";
      else
         this.ErrNum = "108";
   }
}
