package g2b.client.messaging;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CConfigInfo;
import g2b.client.common.CLogging;
import g2b.client.common.CSystemManage;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 송신 데몬 쓰레드.
 * demonStatus 파일의 상태가 running인 동안 before 디렉토리의 파일을 하나씩 전송한다.
 */

public class CSendThread implements Runnable {

    private CSystemManage manage = new CSystemManage();


    /**
     * All paths below are built by appending to sndRoot, so the configured root must end with a
     * '/'.
     */
    private String beforePath = "";   // sndRoot변수 + "before/";
    private String afterPath = "";    // sndRoot변수 + "after/";
    private String lockPath = "";     // sndRoot변수 + "lock/";
    private String sendPath = "";     // sndRoot
    private String appendPath = "";   // sndRoot변수 + "append/";
    private String errorPath = "";   // 요청시 에러가 발생한 after파일을 이동시키는 디렉토리
    private String[] attachPath = null;

    private CLogging log;
    private String msgCode = "";

    public CSendThread() {
        configure();
    }

    /** 송신 데몬 시작 : demonStatus 가 running 인 동안 돈다. */
    public static void main(String[] args) {
        new CSendThread().run();
    }

    /**
     * 설정 정보에서 sndRoot를 읽어 각 디렉토리 경로를 구성한다.
     */
    public void configure() {
        CConfigInfo config = new CConfigInfo();

        sendPath = config.getSendRoot();
        beforePath = sendPath + "before/";
        afterPath = sendPath + "after/";
        lockPath = sendPath + "lock/";
        appendPath = sendPath + "append/";
        errorPath = sendPath + "error/";

        log = new CLogging("SENDDEMON", "CSendThread");
    }


    public void run() {
        // 보내기 동작 관리.
        String processingFileName = ""; // 처리중인 파일
        // Runs while the first line of sndRoot/demonStatus reads exactly "running". Any read error
        // yields "", which stops the daemon.
        while (getStatus().equals("running")) {

            // 보내는 파일을 처리하는 없는지 체크 및 한개씩 before디렉토리에서 after디렉토리로 옮김
            // 그 결과로 보낼 파일 pathName 추출
            processingFileName = checkSendFile();

            try {
                // 보내는 파일을 처리할 하나가 있어야 동작
                if (processingFileName.length() > 0) {

                    // 전송 처리
                    CDocSend snd = new CDocSend();

					String xmlPath = afterPath + processingFileName; // XML파일 변수로 만듬.

					log.debug("XML경로 : " + xmlPath); // 소스 찍기용도
					// msgCode is the first six characters of the file name. For example,
					// "ABC123_x.xml" gives "ABC123".
					getXmlInfo(xmlPath);	// 메시지코드 얻기.
					log.debug("문서코드 : " + msgCode); // 소스 찍기용도

					// Only files whose name starts with WWWWWW are sent through doInfoSend. Every
					// other code goes through doDocSend with attachments.
					if (msgCode.equals("WWWWWW")) { // 정보 엔티티 백업이면(그중에서 webservice Key갱신인 경우만 처리)

						String contents = CCommonUtils.getNormalString(xmlPath);	// 내용만 가져온다.

						// The file body is one comma-separated line. The first field is the
						// service key and the rest are parameters, so "\"K1\",\"a\",\"b\"" gives
						// key K1 and params [a, b].
						StringTokenizer token =new StringTokenizer(contents, ",");
						String serviceKey = "";

						log.debug("갯수 : " + token.countTokens()); // 소스 찍기용도

						String[] params = new String[token.countTokens()-1]; // 파라미터 변수 선언
						int i = 0;

						while (token.hasMoreTokens()) {
							if (i == 0) {
								serviceKey = CCommonUtils.convertString(token.nextToken(),"\"",""); // 서비스키 세팅(앞뒤 따옴표 제거하기 위함)
							} else {
								params[i-1] = CCommonUtils.convertString(token.nextToken(),"\"",""); // 파라미터 세팅(앞뒤 따옴표 제거하기 위함)
							}
							i++;
						}

						log.debug("서비스키 : " + serviceKey); // 소스 찍기용도

						for (int j = 0; j < params.length; j++) {
							log.debug("파라미터 : " + params[j]); // 소스 찍기용도
						}

						Map result = snd.doInfoSend(serviceKey, params); // 정보(웹서비스) 업무 가져오기 메소드 호출.

						log.debug("요청결과 : " + result); // 소스 찍기용도

						// 요청 성공 후 Send처리.
						String sendFiles[] = new String[1];
						sendFiles[0] = xmlPath;
						// Success is judged only by the presence of the "0/KEY" entry in the
						// result map.
						if (result.containsKey("0/KEY") == true) { // 성공이면
							afterSend(sendFiles);
						} else { // 에러라면
							afterSendErr(sendFiles);
						}

						// msgCode is reset after each file so a stale code cannot carry over to
						// the next one.
						msgCode = ""; // 문서코드 초기화.

					} else { // 정보 엔티티 백업이 아니면

						// 첨부파일 처리.
						getAttach(appendPath);

						// 전송. 결과값 반환.
				        String sendFiles[] = new String[attachPath.length+1];
				        // Slot 0 is always the document in after/. afterSend and afterSendErr take
				        // the file name and lock name from this slot.
				        sendFiles[0] = afterPath + processingFileName;
				        for (int i=0; i < attachPath.length; i++) {
				            sendFiles[i+1] = attachPath[i];
				        }
						Map result = snd.doDocSend(msgCode, sendFiles);
						log.debug("송신결과 : " + result); // 소스 찍기용도

						// 요청 성공 후 Send처리.
						if (result.containsKey("0/KEY") == true) { // 성공이면
							afterSend(sendFiles);
						} else { // 에러라면
							afterSendErr(sendFiles);
						}
						msgCode = ""; // 문서코드 초기화.
					}
				}

                try {
                    // This one-second pause is the polling interval, and it applies even when no
                    // file was found.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                if (!getStatus().equals("running")) {
                    break; // 예기치못한 종료를 막는다.
                }
            } catch (Exception e) {
                // status가 바뀌거나 문제가 생겨서 빠져 나온경우에 lock는 삭제시켜야한다.
                // processingFileName 는 계속 사용가능한 변수이다.
                log.error(e, "");
                String sendFiles[] = new String[1];
                // Any exception while sending releases the lock and moves the after/ file into
                // error/.
                sendFiles[0] = afterPath + processingFileName;
                afterSendErr(sendFiles);
            }
        } // End while-loop

    }

    // function to get a status of selected program
    private String getStatus() {
        RandomAccessFile raf;
        String sendDemonStatus;

        try {
            // Reads only the first line of demonStatus.
            raf = new RandomAccessFile(sendPath + "demonStatus", "r");
            sendDemonStatus = raf.readLine();
            raf.close();
        } catch (Exception e) {
            log.error(e, CCommonUtils.getXmlDate());
            sendDemonStatus = "";
        }

        // 빈 파일이면 readLine 이 null 을 준다 : "" 로 바꿔 데몬을 멈춘다.
        return CCommonUtils.null2zero(sendDemonStatus);
    }

    /**
     *
     * 동작방법 before에 파일이 있는지 체크한다.
     */
    private String checkSendFile() {
        String[] beforeFile = null;
        File before = null;
        String returnFile = "";

        try {
            before = new File(beforePath);

            // before 디렉토리에 추출해낼 파일이 있는지 확인한다.
            beforeFile = before.list();

            // Only the first entry returned by list() is taken. A missing before/ directory makes
            // list() return null, and the catch then returns "".
            if (beforeFile.length > 0) {
                // 파일이 존재한다면 lock파일을 우선생성하고 쓰레드를 계속 쓸수있어야한다.
                // 동시에 처리할 작업을 체크하는 부분
                if (mklockfile(lockPath + "lock_" + beforeFile[0]) == false) {
                    throw new Exception("mklockfile실패");
                }

                // after로 이동 처리를 한다.
                if (CCommonUtils.fileMove(beforePath + beforeFile[0], afterPath + beforeFile[0]) == false) {
                    new File(lockPath + "lock_" + beforeFile[0]).delete(); // 이동 실패 : 만든 lock 은 지운다
                    throw new Exception("before에서 after로 이동 실패");
                }

                log.info(new StringBuffer("A file(").append(beforeFile[0]).append(") is successfully moved").toString());

                // 파일을 넘기는 부분 -> 매개변수인값이다.
                returnFile = beforeFile[0];
            }

            return returnFile;
        } catch (Exception e) {
            log.error(e, CCommonUtils.getXmlDate());

            // On any failure the file is treated as not taken, and run() skips the send for this
            // pass.
            return "";
        }
    }

    /**
     * xml 파일명 앞 6자리에서 메시지코드 추출
     */
    private void getXmlInfo(String xmlPath) {
        String fileName = xmlPath.substring(xmlPath.lastIndexOf("/")+1);
        msgCode = fileName.substring(0, 6);
    }

    // 추가되는 파일을 받기위한 부분
    // 첨부파일 처리 하는 부분
    private void getAttach(String appendPath) {
        try {
            int attachNo = CCommonUtils.getfileListCount(appendPath);
            String[] appendName = CCommonUtils.getfileList(appendPath);
            attachPath = new String[attachNo];
            for (int i = 0; i < attachNo; i++) {
                // An empty name as the only entry means append/ has no files, and the attachment
                // list is set to zero length.
                if (appendName[i].length() <= 0 && attachNo == 1) { // 디렉토리 정보이므로 길이가0이다.
                    // 즉 추가파일은 없다.
                    attachPath = new String[0];
                    break;
                } else {
                    attachPath[i] = appendPath + appendName[i];
                }
            }
        } catch (Exception e) {
            log.error(e, CCommonUtils.getXmlDate());
        }
    }

    // 보내는 업무가 성공되었다면
    private void afterSend(String[] filePath) {
        File lockFile = null;
        try {
            String fileName = filePath[0].substring(filePath[0].lastIndexOf("/") + 1);
            lockFile = new File(lockPath + "lock_" + fileName);

            if (lockFile.exists() == true) { // lock파일 삭제
                if (lockFile.delete() == true) {
                    log.info(new StringBuffer("A lock file of ").append(fileName).append(" is successfully deleted").toString());
                }
            }

            // 전송에 성공했을때 첨부파일을 삭제한다.
            for (int i = 1; i < filePath.length; i++) {
                File append = new File(filePath[i]);
                if (append.exists() == true) { // 파일이 존재하면 삭제
                    append.delete();
                }
            }
        } catch (Exception e) {
            log.error(e, CCommonUtils.getXmlDate());
        }
    }

    // 보내는 업무가 실패되었다면
    private void afterSendErr(String[] filePath) {
        File lockFile = null;
        File afterFile = null;
        try {
            String fileName = filePath[0].substring(filePath[0].lastIndexOf("/") + 1);
            lockFile = new File(lockPath + "lock_" + fileName); // 락디렉토리에서 락 파일삭제
            afterFile = new File(filePath[0]);

            if (lockFile.exists() == true) { // lock파일 삭제
                if (lockFile.delete() == true) {
                    log.info(new StringBuffer("A lock file of ").append(fileName).append(" is successfully deleted").toString());
                }
            }

            // On failure the document goes into error/, and that directory is created if missing.
            // Attachments are left in append/.
            if (afterFile.exists() == true) { // 애프터에서 에러 디렉토리로 이동
                File errP = new File(errorPath);
                if (errP.exists() == false) {errP.mkdir();} // 에러 디렉토리가 없을경우 생성

                if (CCommonUtils.fileMove(filePath[0], errorPath + fileName) == true) { // 이동
                    log.info(new StringBuffer(fileName).append("을 처리하는 과정에서 오류발생. error 디렉토리로 이동").toString());
                }
            }
        } catch (Exception e) {
            log.error(e, CCommonUtils.getXmlDate());
        }
    }

    // file lock 파일을 만드는 부분
    private boolean mklockfile(String dstfilename) {
        File lockFile = new File(dstfilename);
        try {
            if (lockFile.createNewFile()) {
                return true;
            } else {
                // An existing lock makes the thread wait 60 seconds, then remove the lock and try
                // once more.
                if (lockFile.exists()) {

                    try {
                        // 락파일이 이미 존재할 경우
                        // 1분간의 시간을 두기위함
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                    }

                    lockFile.delete(); // 시간후 삭제
                    if (lockFile.createNewFile()) {
                        return true;
                    } else {
                        // substring(5) strips the "lock_" prefix, so "lock_A.xml" is reported as
                        // "A.xml".
                        throw new Exception(new StringBuffer("lock파일이 존재 - 현재 ").append(lockFile.getName().substring(5)).append("파일 처리중입니다.").toString());
                    }

                } else {
                    throw new Exception("lock 파일 생성 실패");
                }
            }
        } catch (Exception e) {
            log.error(e, CCommonUtils.getXmlDate());
            return false;
        }
    }
}
