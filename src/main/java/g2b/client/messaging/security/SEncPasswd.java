/*
 * Double-encrypts a password with CipherUtil and stores the result in a file named "passwd" under
 * a given directory. The main method reads the password and the directory from standard input and
 * passes them to the two-argument constructor. The constructor then calls encPasswd in "UNIQUE"
 * mode. encPasswd chooses one of two encryption paths by mode, rejects a null result, then
 * overwrites the file with the encrypted text.
 */
package g2b.client.messaging.security;

import g2b.client.common.CLogging;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

import signgate.crypto.util.Base64Util;
import signgate.crypto.util.CipherUtil;

// 비밀번호 설정시 암호화 하는 작업
public class SEncPasswd {
	
	private String passwd = "";
	private String filePath = "";
	
	private CLogging log = new CLogging("CONTROL", "CSystemConfigSave");
	
	public SEncPasswd() {
	}
	/**
	 * Keeps both arguments in fields and encrypts and saves at once, always in "UNIQUE" mode, so
	 * only the envEncrypt path is reached from here.
	 */
	public SEncPasswd(String pass, String filePath) {
		this.passwd = pass;
		this.filePath = filePath;

		try {
			encPasswd(pass, filePath, "UNIQUE");
			
		}catch(Exception e) {
			
		}
	}
	
	public static void main(String [] args){
		try{
			// Both prompts read one line each; the printed lengths let the operator see stray
			// spaces before the constructor uses the values unchanged.
			BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
			System.out.println("비밀번호를 입력하고 엔터를 누르세요.");
			String passwd = stdin.readLine();
			System.out.println("------------------------------------");
			System.out.println("입력한데이터: ["+passwd+"]-["+passwd.length()+"]");
			System.out.println("------------------------------------");
			System.out.println("저장위치를 입력하고 엔터를 누르세요.[절대경로]");
			String filePath = stdin.readLine();
			System.out.println("------------------------------------");
			System.out.println("저장디렉토리: ["+filePath+"]-["+filePath.length()+"]");
			System.out.println("------------------------------------");
			new SEncPasswd(passwd,filePath);
			
		}catch(Exception e){			
		}
	}
	
	/**
	 * Returns a fixed confirmation message on success. A failure in either the encryption stage or
	 * the file stage is rethrown as a new Exception whose message is a prefix followed by the
	 * cause's message. A null mode makes mode.equals throw, and that is reported as an encryption
	 * failure.
	 */
	public String encPasswd(String inPasswd, String inFilePath, String mode ) throws Exception{
		
		String encString = null;
		
		log.debug("[SEncPasswd] 1 : adfklqwe5i4ocj2vbzxj****qkl8adl2f3iop1r2u56zc0qwea");
		log.debug("[SEncPasswd] 2 : "+inFilePath);
		log.debug("[SEncPasswd] 3 : "+mode);


		try {
			/**
			 * 구현방법
			 * mode 값이 UNIQUE일 때는 CipherUtil.envEncrypt로 두 번 암호화한다.
			 */
			if( mode.equals("UNIQUE") ){

				// In "UNIQUE" mode, the second envEncrypt call takes the first call's output as
				// its input. The stored value is therefore envEncrypt(envEncrypt(password)).
				CipherUtil confmsgEnc = new CipherUtil();
				encString = confmsgEnc.envEncrypt(inPasswd);

				log.debug("[SEncPasswd] 1차 암호화(UNIQUE) : "+encString);

				encString = confmsgEnc.envEncrypt(encString);
				log.debug("[SEncPasswd] 2차 암호화(UNIQUE) : "+encString);
				
			}else{

				// In any other mode, one cipher context runs through both stages. The password
				// bytes (platform default charset) go through encryptUpdate and are
				// Base64-encoded. That text is fed back through encryptUpdate, encryptFinal is
				// appended, and only those last bytes are Base64-encoded and kept.
				CipherUtil confmsgEnc = new CipherUtil();
				confmsgEnc.encryptInit();

				encString = Base64Util.encode( confmsgEnc.encryptUpdate(inPasswd.getBytes() ) );

				log.debug("[SEncPasswd] 1차 암호화 : "+encString);

				ByteArrayOutputStream encBytes = new ByteArrayOutputStream();
				encBytes.write( confmsgEnc.encryptUpdate(encString.getBytes() ) );
				encBytes.write( confmsgEnc.encryptFinal() );
				encString = Base64Util.encode( encBytes.toByteArray() );
				log.debug("[SEncPasswd] 2차 암호화 : "+encString);
			}
			
			/**
			 * 구현방법
			 * 암호화된 패스워드가 널일때 보여줌.
			 */
			if(encString == null) {
				// Thrown inside the try, so the catch below wraps it again with the general
				// encryption-failure prefix.
				log.error("[SEncPasswd] 비밀번호 암호화 실패");
				throw new Exception("비밀번호 암호화 실패");
			}

		} catch (Exception e) {
			log.error(e,"[SEncPasswd]");
			throw new Exception("비밀번호 암호화시 Exception 발생" + e.getMessage());
		}

		try {
			
			// 암호화된 비밀번호를 파일로 저장처리한다.
			FileWriter fw = new FileWriter(inFilePath + File.separator + "passwd",false); // 처음부터 파일작성
			fw.write(encString);
			fw.flush();
			fw.close();
			
			return "비밀번호를 등록완료하였습니다.";
		} catch (Exception e) {
			throw new Exception("비밀번호 암호화파일저장시 Exception 발생" + e.getMessage());
		}
	}
}
