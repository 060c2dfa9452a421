package g2b.client.messaging;

/** 
 * 전송 첨부문서 정보 클래스
 */

public class CDAttInfo {
	public String SEQ;
	public String FileName;
	public long   fileSize;
	public String DocName;
	public String SavedPath;
	public String encoding;
	public String ContentID;
	public String ContentType;
	public String ReferCID;
	public String ReferAttName;
	public String ReferAttFile;
	
	public CDAttInfo() {}

   /**
	* 첨부문서 정보 생성자
	* @param seq - 순번
	* @param docname - 문서번호
	* @param filename - 파일명
	* @param size - 파일사이즈
	* @param savedpath - 저장경로
	* @param ContentID - ContentID
	* @param ContentType - ContentType
	*/	
	public CDAttInfo(String seq, String docname, String filename, long size, String savedpath,
                     String ContentID, String ContentType)
	{
		// encoding, ReferCID, ReferAttName and ReferAttFile are not set here and stay null until
		// they are assigned directly.
		this.SEQ 		= seq;
		this.FileName 	= filename;
		this.fileSize 	= size;
		this.DocName 	= docname;
		this.SavedPath 	= savedpath;
		this.ContentID  = ContentID;
		this.ContentType = ContentType;
	}
}
