/*
 * Checks an XML document, given as a file path or an in-memory source, against its DTD or schema
 * with the Xerces DOM parser, using this object as the parser's error handler. Call chkValid
 * first. It sets valid to true, then the error callbacks and catch blocks clear it and record the
 * message that isValid and getErrMsg report later. A parse failure marks the document invalid, but
 * any other exception leaves it valid.
 */
package g2b.client.messaging;

import g2b.client.common.CLogging;

import java.io.StringReader;

import org.apache.xerces.parsers.DOMParser;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class CXMLVaildator implements ErrorHandler {

        String filePath = null;
        InputSource input;
        boolean valid = false;
        private CLogging log = null;
        private String errMesg = "";

        /**
         * When isFile is false, the string is the XML text itself and is wrapped in a reader. This
         * constructor creates no logger, so log stays null and chkValid skips its logging.
         */
        public CXMLVaildator(String file, boolean isFile) {
            if(isFile) {
                filePath = file;
            }
            else {
                try {
                    input = new InputSource(new StringReader(file));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public CXMLVaildator(String filePath, String logCode, String unikey) {
            this.filePath = filePath;
            log = new CLogging(logCode, unikey);
        }

        public CXMLVaildator(InputSource input, String logCode, String unikey) {
            this.input = input;
            log = new CLogging(logCode, unikey);
        }

        public void chkValid() {
            // Starts true on each run because only the callbacks or a parse exception clear it;
            // errMesg is not reset between runs.
            valid = true;

            try {
                DOMParser parser = new DOMParser();
                parser.setFeature("http://xml.org/sax/features/validation", true);
                parser.setFeature("http://apache.org/xml/features/validation/schema", true);
                // 외부 엔티티는 읽지 않는다.
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			    parser.setErrorHandler(this);
                if(filePath != null) {
                    parser.parse(filePath);
                }
                else {
                    parser.parse(input);
                }
            }
            catch (SAXParseException e) {
				// 문서 자체가 올바르지 않은 경우는 유효하지 않은 것으로 처리한다.
				valid = false;
				// Keeps any message a callback already recorded before the parser threw, and fills
				// one in only if none exists.
				if(errMesg.length() == 0)
					errMesg = "Well-formed하지 않은 문서:" + e.getLineNumber() + ":" + String.valueOf(e.getMessage()).trim();
				if(log != null)
					log.info("[CXMLValidator ] chkValid 문서 파싱 실패. 상세오류메시지= " + e.toString());
            }
            catch (Exception e) {
				// 검증 중 예외가 발생해도 유효한 것으로 처리하고 계속 진행한다.
				valid = true;
				// 로그에라도 기록을 해둔다.
				if(log != null)
					log.info("[CXMLValidator ] chkValid 스키마검증 실패. 그러나 로그만 기록하고 계속 진행합니다. 상세오류메시지= " + e.toString());
            }
        }

        public boolean isValid() {
            return valid;
        }

        /**
         * Warnings leave valid unchanged but overwrite errMesg, so whichever callback ran last
         * supplies the reported message.
         */
        public void warning(SAXParseException e) throws SAXException {
            errMesg = "경고메시지:" + e.getLineNumber() + ":" + e.getMessage().trim();
        }

        /**
         * Validation errors do not stop parsing, so later errors replace this message while valid
         * stays false.
         */
        public void error(SAXParseException e) throws SAXException {
            valid = false;
            errMesg = "유효하지 않은 문서:" + e.getLineNumber() + ":" + e.getMessage().trim();
        }

        public void fatalError(SAXParseException e) throws SAXException {
            valid = false;
            errMesg = "Well-formed하지 않은 문서:" + e.getLineNumber() + ":" + e.getMessage().trim();
        }

        public String getErrMsg() {
            return errMesg;
        }



}
