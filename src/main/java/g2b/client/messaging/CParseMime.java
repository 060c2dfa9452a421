/*
 * Splits a multipart MIME message, taken from a string or a file, into its body parts, writes each
 * non-empty part to a file, and returns a Vector of CDAttInfo records describing the saved files.
 * The constructors set the source, the save directory, the file-name stem and a logger.
 * parseString and parseFile feed the source into doParse, which parses through a JavaMail session
 * built from the system properties. getContent parses a stream separately and returns the text of
 * a single part. Each parse method closes the stream it is given.
 */
package g2b.client.messaging;

import g2b.client.common.CLogging;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;
import java.util.Vector;

import javax.activation.FileDataSource;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

public class CParseMime {

	/**
	 * Read as a file path by parseFile and as the message text itself by parseString.
	 */
	private String            destSource = null; //mimePart가 포함된 문서의 경로 or 문서 String

	private String            SavePath = null;   // Mimepart를 저장할 경로 정보 
	private String            SendCode = null;   // 저장 파일명으로 사용한다.                       
	private String            FromId = null;     // Sender Id                          
	private Vector            mimes = null;
    /**
     * Character set used for the text copy in the single-argument doParse; the five-argument
     * constructor replaces it unless passed an empty string.
     */
    String inputEncoding = "EUC-KR";
    CLogging LOG =null;
                           
	/**
	 * Creates no logger, but both doParse methods log through LOG, so one must be in place before
	 * parsing.
	 */
	public CParseMime() {
		mimes = new Vector();
	} 

	public CParseMime(String destSource, String savePath, String sendCode) {
		super();
		this.destSource = destSource;
		this.SavePath = savePath;
		this.SendCode = sendCode;
		mimes = new Vector();
		LOG = new CLogging("NoScheme",this.SendCode);		
	} 
	public CParseMime(String schemaCode,String aSource, String sendcode, String savePath) {
		this.destSource = aSource;
		this.SavePath = savePath;
		this.SendCode = sendcode;
		mimes = new Vector();
		LOG = new CLogging(schemaCode,this.SendCode);		
	} 
	public CParseMime(String schemaCode,String aSource, String sendcode, String savePath, String inputEncoding) {
		this.destSource = aSource;
		this.SavePath = savePath;
		this.SendCode = sendcode;
		mimes = new Vector();
		LOG = new CLogging(schemaCode,this.SendCode);
		if (!"".equals(inputEncoding) ) this.inputEncoding = inputEncoding;
	} 
	

	public Vector parseString() throws Exception {

		// getBytes() with no argument encodes with the platform default charset, so any non-ASCII
		// text in the source depends on that setting.
		ByteArrayInputStream in = new ByteArrayInputStream(destSource.getBytes());
		return doParse(in);
	}

	public Vector parseFile() throws Exception {
		
		FileDataSource fds = new FileDataSource (destSource);
		return doParse(fds.getInputStream());
	}

	/**
	 * Replaces the source, save path and stem, clears the result list, and goes through the
	 * three-argument doParse, which copies every part as raw bytes.
	 */
	public Vector parseFile(String aSource, String sendcode, String savePath) throws Exception {
		
		this.destSource = aSource;
		this.SavePath = savePath;
		this.SendCode = sendcode;
		mimes = new Vector();

		FileDataSource fds = new FileDataSource (destSource);
		return doParse(fds.getInputStream(), this.SavePath, this.SendCode);
	}
	

	/**
	 * Parts are saved under SavePath + SendCode; mimes is not cleared here, so a second call on
	 * the same instance appends to the earlier list.
	 */
	public Vector doParse(InputStream in) throws Exception {
				
		try {
			// Get a Properties object
			Properties sysprop = System.getProperties();

			// Get a Session object
			Session session = Session.getDefaultInstance(sysprop, null);
			session.setDebug(false);
			
			// Create MimeMessage
			MimeMessage msg = new MimeMessage(session, in);
			// Only a message whose Content-Type starts with "multipart" in any case is accepted;
			// the cast to Multipart below relies on this.
			if (!msg.getContentType().trim().toLowerCase().startsWith("multipart") )
			{
				throw new Exception("적절한 MIME데이타가 아닙니다.(Not multipart)");	
			}
			if (msg.isExpunged() )
			{
				throw new Exception("적절한 MIME데이타가 아닙니다.(Message is Expunged)");
			}
			Multipart mp = (Multipart)msg.getContent();
			
			if (mp == null)
			{
				throw new Exception("적절한 MIME데이타가 아닙니다.(Not multipart) content처리 실패");				
			}
			
			if (mp.getCount() < 1)
			{
				throw new Exception("바디 정보를 찾을 수 없습니다.");
			}
			
			int i=0;	
			MimeBodyPart body=null;
			
			for (i = 0 ; i < mp.getCount() ; i++)
			{

				
				String fname="";
				char[] buf = new char[2048];
				int    ret =0;
				
				// get body part				
				body = (MimeBodyPart) mp.getBodyPart(i);
				
				String mimePartEncoding = body.getEncoding();
				LOG.info ("mimePartEncoding="+mimePartEncoding);
				
				File fdir = new File (SavePath);
				if (!fdir.exists()) fdir.mkdirs();				
				/*
				 * 첫 파트는 ".s", 이후 파트는 ".0", ".1" ... 확장자로 저장하며
				 * 크기가 0인 파일은 삭제한다.
				 */	
				fname = SavePath + this.SendCode +"."+(i==0? "s" : Integer.toString(i-1));
				// Example: with SendCode "A", parts 0, 1 and 2 go to "A.s", "A.0" and "A.1".
				// SavePath is joined to the stem with no separator, so it must end in one.
				FileOutputStream fout = new FileOutputStream(fname);
								
				long totalbytes = 0; 
				// Parts go through a character copy only when their transfer encoding is absent or does
				// not contain "ase64" (matching both "base64" and "Base64") and inputEncoding is not
				// EUC-KR; all other parts are copied as raw bytes.
				if( (mimePartEncoding == null || mimePartEncoding.indexOf("ase64")<0) && !inputEncoding.toLowerCase().equals("euc-kr")) {
					BufferedWriter bout = new BufferedWriter (new OutputStreamWriter(fout, inputEncoding));
					BufferedReader is = new BufferedReader(new InputStreamReader(body.getDataHandler().getInputStream(), inputEncoding)); 

					
					// In this branch totalbytes counts characters read, not bytes; it only serves
					// to detect an empty part, while fileSize is taken from the file afterwards.
					while ((ret = is.read (buf, 0, buf.length)) != -1)
					{
						totalbytes+=ret;
						
						bout.write (buf, 0, ret);	
					}
					bout.flush();
					bout.close();
					if (fout != null) fout.close ();
					if (is != null) is.close ();					
				}else {
					InputStream is = null;
					BufferedOutputStream bout = new BufferedOutputStream (fout, 16384);
					is = body.getDataHandler().getInputStream();				
					byte[] byteBuf = new byte[1024];		
					
					while ((ret = is.read (byteBuf)) != -1)
					{
						totalbytes+=ret; 				
						bout.write (byteBuf, 0, ret);
					}
					bout.flush();
					bout.close();
					if (fout != null) fout.close ();
					if (is != null) is.close ();					
				}
					// An empty part leaves neither a file nor an entry, so the Vector can be
					// shorter than the part count.
					if (totalbytes ==0)
					{
						File fd= new File(fname);
						fd.delete();
										
					}
					else
					{
						
						/* Create Content Info Class */
						CDAttInfo attach = new CDAttInfo();
						// SEQ keeps the part's original index, so numbers are skipped where empty
						// parts were dropped.
						attach.SEQ = Integer.toString(i);
						try{
							// The default inputEncoding takes the first branch. The first and last
							// branches reread the name's ISO-8859-1 bytes as KSC5601, and the
							// middle one rereads its UTF-8 bytes. Any exception, such as from a
							// part with no file name, leaves FileName empty.
							if(inputEncoding =="EUC-KR" ) {
								attach.FileName = new String( body.getFileName().getBytes("8859_1"),"KSC5601" );	
							}else if(inputEncoding =="UTF-8" ) {
								attach.FileName = new String( body.getFileName().getBytes("UTF-8"),"KSC5601" );	 
							}else {
								attach.FileName = new String( body.getFileName().getBytes("8859_1"),"KSC5601" );												
							}
						}catch(Exception exc){
							attach.FileName = "";
						}
						attach.encoding = body.getEncoding();
						attach.ContentID = body.getContentID();
						attach.ContentType = body.getContentType();
						// Size in bytes of the file as written, independent of how totalbytes was
						// counted.
						attach.fileSize = (new File(fname)).length();
						attach.SavedPath = fname;

						mimes.addElement(attach);
					}
				
			}// body For Loop 끝
			
		} catch(Exception e) {
			
			LOG.error("MIME파일 처리중 오류가 발생했습니다."+ e.toString());	
			e.printStackTrace();
			// Any failure is logged and rethrown as a new Exception carrying the original's text;
			// files already written for earlier parts stay on disk.
			throw new Exception("MIME파일 처리중 오류가 발생했습니다. (내용 : "+e.toString()+")");
		}finally {
			try {
				// The caller's stream is closed in every case, including after an error.
				in.close();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return mimes;
	}
	

	/**
	 * Same parse as doParse(InputStream) but into destPath + fileName, always as a raw byte copy,
	 * without logging part encodings and without setting ContentType on the records; mimes is
	 * reset first.
	 */
	public Vector doParse(InputStream in, String destPath, String fileName) throws Exception {
		mimes = new Vector();
		
		try {
			// Get a Properties object
			Properties sysprop = System.getProperties();

			// Get a Session object
			Session session = Session.getDefaultInstance(sysprop, null);
			session.setDebug(false);
			
			// Create MimeMessage
			MimeMessage msg = new MimeMessage(session, in);
			
			this.LOG.debug("[CParseMime] mime parse contenttype["+msg.getContentType().trim()+"]");
			
			if (!msg.getContentType().trim().toLowerCase().startsWith("multipart") )
			{
				throw new Exception("적절한 MIME데이타가 아닙니다.(Not multipart");	
			}
			if (msg.isExpunged() )
			{
				throw new Exception("적절한 MIME데이타가 아닙니다.(Message is Expunged)");
			}
			Multipart mp = (Multipart)msg.getContent();
			
			if (mp == null)
			{
				throw new Exception("적절한 MIME데이타가 아닙니다.(Not multipart");				
			}
			
			if (mp.getCount() < 1)
			{
				throw new Exception("바디 정보를 찾을 수 없습니다.");
			}
			
			int i=0;	
			MimeBodyPart body=null;
			
			for (i = 0 ; i < mp.getCount() ; i++)
			{
				InputStream is = null;
				byte[] buf = new byte[1024];
				int    ret =0;
				String fname="";
				
				// get body part				
				body = (MimeBodyPart) mp.getBodyPart(i);
				
				this.LOG.debug("[CParseMime] 저장경로" + i + " : "+ destPath);
				this.LOG.debug("[CParseMime] 저장파일명" + i + " : "+ fileName);
				
				File fdir = new File (destPath);
				if (!fdir.exists()) fdir.mkdirs();				
				/*
				 * 첫 파트는 ".s", 이후 파트는 ".0", ".1" ... 확장자로 저장하며
				 * 크기가 0인 파일은 삭제한다.
				 */	
				fname = destPath + fileName +"."+(i==0? "s" : Integer.toString(i-1));
				
				this.LOG.debug("[CParseMime] 전체파일명" + i + " : "+ fname);
				
				FileOutputStream fout = new FileOutputStream(fname);
				BufferedOutputStream bout = new BufferedOutputStream (fout, 16384);
				
				long totalbytes = 0; 
				is = body.getDataHandler().getInputStream();				
				while ((ret = is.read (buf)) != -1)
				{
					totalbytes+=ret; 				
					bout.write (buf, 0, ret);
				}
				bout.flush();
				bout.close();
				if (fout != null) fout.close ();
				if (is != null) is.close ();					
					// As in the other doParse, an empty part is deleted and left out of the list.
					if (totalbytes ==0)
					{
						File fd= new File(fname);
						fd.delete();
										
					}
					else
					{
						
						/* Create Content Info Class */
						CDAttInfo attach = new CDAttInfo();
						attach.SEQ = Integer.toString(i);
						try{
							attach.FileName = new String( body.getFileName().getBytes("8859_1"),"KSC5601" );	
						}catch(Exception exc){
							attach.FileName = "";
						}
						attach.encoding = body.getEncoding();
						attach.ContentID = body.getContentID();
						attach.fileSize = (new File(fname)).length();
						attach.SavedPath = fname;

						mimes.addElement(attach);
					}
				
			}// body For Loop 끝
			
		} catch(Exception e) {
			// Nothing is logged here; the new Exception carries only the original message text.
			throw new Exception("MIME파일 처리중 오류가 발생했습니다. (내용 : "+e.getMessage()+")"); 
		}finally {
			try {
				in.close();
			} catch(Exception e) {
			}
		}
		
		return mimes;
	}
	
	/**
	 * Returns the decoded text of one part when its transfer encoding is exactly "8bit", otherwise
	 * an empty string. Any error, including a negative index, returns a fixed error message
	 * instead of throwing.
	 */
	public String getContent(InputStream in, int index) throws Exception {
		
		String resultContent = "";
		try {
			// Get a Properties object
			Properties sysprop = System.getProperties();

			// Get a Session object
			Session session = Session.getDefaultInstance(sysprop, null);
			session.setDebug(false);
			
			// Create MimeMessage
			MimeMessage msg = new MimeMessage(session, in);
			if (!msg.getContentType().trim().toLowerCase().startsWith("multipart") )
			{
				throw new Exception("적절한 MIME데이타가 아닙니다.(Not multipart)1");	
			}
			if (msg.isExpunged() )
			{
				throw new Exception("적절한 MIME데이타가 아닙니다.(Message is Expunged)");
			}
			Multipart mp = (Multipart)msg.getContent();
			
			if (mp == null)
			{
				throw new Exception("적절한 MIME데이타가 아닙니다.(Not multipart)2");				
			}
			
			MimeBodyPart body=null;
			if (mp.getCount() < 1)
			{
				throw new Exception("바디 정보를 찾을 수 없습니다.");
			}
			
			// Example with 3 parts: index 0 to 2 picks that part, index 3 also picks part 2, and
			// index 4 fails here.
			if (index  > mp.getCount())
			{
				throw new Exception("바디 정보가 없습니다. INDEX["+index+"]");
			}
			
			// index가 파트 수와 같으면 마지막 파트를 사용한다
			if (index  == mp.getCount()){
				body = (MimeBodyPart) mp.getBodyPart(index -1);
			}
			else{
				body = (MimeBodyPart) mp.getBodyPart(index);
			}
			
			// 8bit 인코딩 파트만 문자열 내용으로 반환한다
			resultContent = "8bit".equals(body.getEncoding())?(String)body.getContent():"";		
		} catch(Exception e) {
			e.printStackTrace();
			return "**MIME 생성중 에러가 발생했습니다.";
		}finally {
			try {
				in.close();
			} catch(Exception e) {
			}
		}
		
		return resultContent;
	}
}
