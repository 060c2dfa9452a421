/*
 * Assembles a multipart/related MIME message from a SOAP envelope file and its companion parts,
 * saves it under the MIME directory, and then removes temporary input files. makeMime drives the
 * work: it fills the shared buffer buf with part headers from setmimeHeader and with bodies from
 * getNormalString (raw text) or MakeAttach (Base64 through Encoder). It then closes the boundary
 * and hands buf to MimeFile for saving. The boundary in _BOUNDARY is fixed at construction, so
 * every part and the top-level header written by one instance share it. getMimeString returns
 * buf's content, which exists only after makeMime has run.
 */
package g2b.client.messaging;

import g2b.client.common.CCommonUtils;
import g2b.client.common.CConfigInfo;
import g2b.client.common.CLogging;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

import java.util.Base64;

public class CMakeMimeComm
{
	/**
	 * Holds the message body from the first delimiter line to the closing delimiter. makeMime
	 * replaces it on each call, and it stays null until then.
	 */
	private StringBuffer buf = null;
	private String _SENDCODE = "";
	private String _FILENAME = "";
	private String _XMLCODE = "";
	private String _BOUNDARY = "";
	private CLogging log = null;

	BufferedOutputStream outfile = null;

	/**
	 * Part kinds passed to setmimeHeader to select a header layout.
	 */
	private final int SOAP = 0;
	private final int XML = 1;
	private final int TEXT = 2;
	private final int BIN = 3;
	private final int P7M = 4;

	/**
	 * Takes the file name first and the document code second, the reverse of the three-argument
	 * constructor, and draws a fresh boundary from CMakeRandomNum.
	 */
	public CMakeMimeComm(String filename, String doccode)
	{
		_FILENAME = filename;
		_XMLCODE = doccode;
		log = new CLogging(doccode, filename);

		_BOUNDARY = CMakeRandomNum.getBoundary();
	}

	/**
	 * Uses the caller's boundary unchanged, so the parts match a boundary value the caller already
	 * holds.
	 */
	public CMakeMimeComm(String doccode, String filename, String boundary)
	{
		_FILENAME = filename;
		_XMLCODE = doccode;
		log = new CLogging(doccode, filename);

		_BOUNDARY = boundary;
	}

	public String getMimeString()
	{
		return buf.toString();
	}

	/**
	 * Returns the delimiter line and part headers for one part, ending with the blank line that
	 * separates headers from body. Only the SOAP header starts directly with "--", because it is
	 * the first part and follows the top-level header's blank line. Every other header starts with
	 * CRLF, which ends the previous body before the next delimiter. An unknown choice yields null,
	 * which StringBuffer.append writes as the text "null".
	 */
	private String setmimeHeader(int choice, String cid, String filename)
	{

		String rtn = null;

		switch (choice)
		{
			case SOAP:
				rtn = new StringBuffer("--").append(_BOUNDARY).append("\r\n")
						.append("Content-ID:g2bsoapheader@g2b.go.kr\r\n")
						.append("Content-Type:text/xml\r\n")
						.append("Content-Transfer-Encoding: 8bit\r\n\r\n")
						.toString();
				break;
			case XML:
				rtn = new StringBuffer("\r\n--").append(_BOUNDARY).append("\r\n")
						.append("Content-ID:").append(cid).append("\r\n")
						.append("Content-Type:text/xml\r\n")
						.append("Content-Transfer-Encoding:8bit\r\n\r\n")
						.toString();
				break;
			case TEXT:
				rtn = new StringBuffer("\r\n--").append(_BOUNDARY).append("\r\n")
						.append("Content-ID:").append(cid).append("\r\n")
						.append("Content-Type:text/html\r\n")
						.append("Content-Transfer-Encoding:8bit\r\n")
						.append("Content-Disposition: attachment; filename=\"").append(filename).append("\"\r\n\r\n")
						.toString();
				break;
			case BIN:
				rtn = new StringBuffer("\r\n--").append(_BOUNDARY).append("\r\n")
						.append("Content-ID:").append(cid).append("\r\n")
						.append("Content-Type:application/octet-stream\r\n")
						.append("Content-Transfer-Encoding:Base64\r\n")
						.append("Content-Disposition: attachment; filename=\"").append(filename).append("\"\r\n\r\n")
						.toString();
				break;
			case P7M:
				rtn = new StringBuffer("\r\n--").append(_BOUNDARY).append("\r\n")
						.append("Content-ID:").append(cid).append("\r\n")
						.append("Content-Type:application/x-pkcs7-mime; name=\"smime.p7m\" \r\n")
						.append("Content-Transfer-Encoding:Base64\r\n")
						.append("Content-Disposition: attachment; filename=\"").append(filename).append("\"\r\n\r\n")
						.toString();
				break;
			default:
				break;
		}
		log.debug(new StringBuffer("Return HEADER[").append(rtn).append("]").toString());
		return rtn;
	}

	/**
	 * Writes the top-level Content-type header, a blank line and buf to _FILENAME inside the
	 * directory from CCommonUtils.getMimePath, creating the directory when it is missing. The path
	 * is a plain concatenation, so the directory string must already end with a separator. The
	 * start parameter names the Content-ID that setmimeHeader writes for the SOAP part. Any
	 * exception is logged and becomes a false result instead of propagating.
	 */
	private boolean MimeFile(boolean isControl) throws Exception
	{

		try
		{
			String filePath = CCommonUtils.getMimePath(_FILENAME);
			File tmpDir = new File(filePath);
			if (!tmpDir.isDirectory())
				tmpDir.mkdirs();
			tmpDir = null;

			String tmpFile = new StringBuffer(filePath).append(_FILENAME).toString();

			String _MIMESTRING = (new StringBuffer(
					"Content-type: multipart/related; boundary=\"").append(_BOUNDARY).append(
					"\"; type=\"text/xml\"; start=\"g2bsoapheader@g2b.go.kr\"").append(CConfigInfo.CRLF).append(
					CConfigInfo.CRLF).append(buf.toString())).toString();

			// FileWriter encodes with the platform charset, the same charset getNormalString used
			// to decode the text parts.
			FileWriter fw = new FileWriter(tmpFile);

			fw.write(_MIMESTRING);
			fw.flush();
			fw.close();
			return true;

		} catch (Exception ie)
		{
			log.error(new StringBuffer(
					"[MakeMimeComm] MIME File Save Exception").append(
					ie.getMessage()).toString());
			return false;
		}

	}

	/**
	 * 하나의 BP/BO MimeFile 생성
	 */
	public String makeMime(String[][] fileInfo, String[] fileList)
			throws Exception
	{

		// fileList[0] must be the SOAP envelope. For each later row, fileInfo[i][1] is the
		// Content-ID, fileInfo[i][2] is "XML" or an attachment name, and fileInfo[i][0] is a path
		// compared during cleanup; fileInfo needs at least as many rows as fileList.
		boolean isResult = false;
		String sResult = "";
		String fileName = "";
		int index = -1;

		String attfileName = "";

		int attindex = -1;

		buf = new StringBuffer(8192); // 8K buffer

		// 생성 실패 시에도 아래의 임시 파일 정리를 계속 진행
		try
		{
		try
		{

			buf.append(setmimeHeader(SOAP, null, null));

			log.debug(new StringBuffer("soap 2 fileList[0]").append(
					fileList[0]).toString());

			buf.append(getNormalString(fileList[0]));

			for (int i = 1; i < fileList.length; i++)
			{
				log.debug(new StringBuffer("fileInfo[").append(i).append(
						"][0]").append(fileInfo[i][0]).toString());
				log.debug(new StringBuffer("fileInfo[").append(i).append(
						"][1]").append(fileInfo[i][1]).toString());
				log.debug(new StringBuffer("fileInfo[").append(i).append(
						"][2]").append(fileInfo[i][2]).toString());

				// A row typed "XML" becomes a text/xml part with no filename, whatever the file's
				// extension.
				if (fileInfo[i][2].equals("XML"))
				{

					buf.append(setmimeHeader(XML, fileInfo[i][1], null));
					buf.append(getNormalString(fileList[i]));

					log.debug("mime========0\n");

				} else
				{

				// Otherwise the extension of the file actually read is checked for p7m first, so
				// "a.doc.p7m" becomes an S/MIME part even if column 2 says "a.doc". A name without
				// a dot is compared whole.
				attfileName =fileList[i];
				attindex = attfileName.lastIndexOf(".");

				if (attindex != -1)
				{
					attfileName = attfileName.substring(attindex + 1);
				}

				if (attfileName.equals("p7m"))
				{
					buf.append(setmimeHeader(P7M, fileInfo[i][1], fileInfo[i][2]));
					buf.append(MakeAttach(fileList[i], true));
				}
				else
				{

					// For other attachments the extension of the name in column 2 picks the kind,
					// compared case-sensitively: "page.html" gives a raw text/html part, "s.xsd" a
					// raw text/xml part, and anything else, "PAGE.HTML" included, a Base64
					// octet-stream part.
					fileName = fileInfo[i][2];
					index = fileName.lastIndexOf(".");
					if (index != -1)
					{
						fileName = fileName.substring(index + 1);
					}

					if (fileName.equals("html") || fileName.equals("htm"))
					{
						buf.append(setmimeHeader(TEXT, fileInfo[i][1],
								fileInfo[i][2]));
						buf.append(getNormalString(fileList[i]));

						log.debug("mime========1\n");

					} else if (fileName.equals("xml") || fileName.equals("xsd")
							|| fileName.equals("xsl"))
					{
						buf.append(setmimeHeader(XML, fileInfo[i][1],
								fileInfo[i][2]));
						buf.append(getNormalString(fileList[i]));

						log.debug("mime========2\n");

					} else
					{
						buf.append(setmimeHeader(BIN, fileInfo[i][1],
								fileInfo[i][2]));
						buf.append(MakeAttach(fileList[i], true));

					}

				}


				}
			}

			// The closing delimiter adds "--" after the boundary to end the multipart body.
			buf.append(new StringBuffer("\r\n--").append(_BOUNDARY)
					.append("--\r\n").toString());

			// The result string is "true" on success; otherwise it starts with "-5" followed by a
			// reason.
			isResult = MimeFile(true);
			// 파일 저장

			if (!isResult)
			{
				sResult = "-5[MakeMimeComm] Mime File Saving Error";
			} else
			{
				sResult = "true";
			}
		} catch (Exception e)
		{
			log.error(new StringBuffer("[MakeMimeComm] Mime File Making Exception").append(e.getMessage()).toString());
			// sResult is set before the rethrow because the Throwable handler around this block
			// absorbs the exception. The caller then receives this "-5" text as the return value,
			// and the cleanup below still runs.
			sResult = new StringBuffer("-5[MakeMimeComm] Mime File Making Exception: ").append(
					e.toString()).toString();
			throw new Exception(new StringBuffer(
					"[MakeMimeComm] Mime File Making Exception: ").append(
					e.toString()).toString());
		}
		} catch (Throwable t)
		{
		}


	try
	{
		log.debug(new StringBuffer("fileList.length").append(fileList.length).toString());

		// Cleanup covers every row, row 0 included, after success and after failure. An exception
		// here is only logged, and the earlier result is still returned.
		for (int i = 0; i < fileList.length; i++)
		{
			boolean isOrgDel = false;
			boolean isDel = false;

			// For SOAP rows the listed file is removed, and a path ending in ".sig" also removes
			// the file without its last 4 characters. For example, "env.xml.sig" also removes
			// "env.xml".
			if (fileInfo[i][2].equals("SOAP"))
			{
				isOrgDel = true;
				if (fileList[i].endsWith(".sig")) isDel = true;

			} else if (fileInfo[i][2].equals("XML"))
			{
				// XML rows keep the listed file itself. A ".sig" or ".enc" ending removes the file
				// named without that suffix, so "order.xml.enc" removes "order.xml".
				isOrgDel = false;
				if (fileList[i].endsWith(".sig"))  isDel = true;
				else if (fileList[i].endsWith(".enc")) isDel = true;

			} else
			{  // ATTACHMENT
					// Attachment rows delete the listed file only when its path differs from
					// column 0 of the same row.
					if (fileInfo[i][0].equals(fileList[i]))
						isOrgDel = false;
				    else isOrgDel = true;
			log.debug(new StringBuffer("첨부[").append(fileInfo[i][0]).append(fileList[i]).append("]").toString());
			}

			if (isOrgDel)
			{
				File tmpFileO = new File(fileList[i]);
				if (tmpFileO.exists()) tmpFileO.delete();
				tmpFileO = null;
				log.debug(new StringBuffer("fileList delete").append(fileList[i]).toString());
			}

			if (isDel)
			{
				// endsWith has already guaranteed at least four characters, so the substring end
				// index cannot be negative.
				File tmpFileH = new File(fileList[i].substring(0, fileList[i].length()-4));
				if (tmpFileH.exists()) tmpFileH.delete();
				tmpFileH = null;
			}
		}
	}
	catch (Exception ex)
	{
		log.error(new StringBuffer("[MakeMimeComm] File Delete Error: ").append(ex.getMessage()).toString());
	}
	return sResult;

	}

	/**
	 * Reads the whole file into memory. When encAvailable is true the result is Base64, otherwise
	 * the bytes are decoded with the platform charset. On failure it throws, so makeMime fails.
	 */
	private String MakeAttach(String attachFile, boolean encAvailable) throws Exception
	{

		try
		{

			FileInputStream attachFileInput = new FileInputStream(
					attachFile);
			byte[] buffer = new byte[8192];
			int totByte = 0;
			int nb = 0;
			// available() only sizes the initial buffer. The read loop runs to end of stream, so
			// the whole content is collected even if the estimate is low.
			totByte = attachFileInput.available();
			ByteArrayOutputStream bosContent = new ByteArrayOutputStream(
					totByte);
			while ((nb = (attachFileInput.read(buffer))) != -1)
			{
				bosContent.write(buffer, 0, nb);
			}
			attachFileInput.close();
			bosContent.flush();
			bosContent.close();

			// encAvailable이면 Base64 인코딩, 아니면 원문 그대로
			if (encAvailable)
			{
				return Encoder(bosContent.toByteArray());
			} else
			{
				return bosContent.toString();
			}

		} catch (Exception e)
		{
			log.error(e, "[MakeMimeComm] AttachDocument Exception");
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns the file decoded with the platform charset; throws IOException if reading fails.
	 */
	public String getNormalString(String xString) throws IOException

	{

		String xmlString = "";

		RandomAccessFile chkin = null;
		try
		{
		try
		{
			// The byte array is sized from the file length cast to int and filled by a single read
			// call.
			chkin = new RandomAccessFile(new File(xString), "r");
			int currentbyte = (int) chkin.length();
			byte[] buf = new byte[currentbyte];
			chkin.read(buf, 0, currentbyte);
			xmlString = new String(buf, 0, currentbyte);
		} catch (Exception ex)
		{
			log.error(ex, "[MakeMimeComm] XML File Reading Exception");
			xmlString = null;
		}
		} catch (Throwable t)
		{
		}
		// The file is closed before the null check, so a failed read does not leave it open when
		// the IOException is thrown.
		if (chkin != null)
			chkin.close();
		if (xmlString == null)
			throw new IOException("[MakeMimeComm] XML File Reading Exception: " + xString);

		return xmlString;
	}

	/**
	 * The MIME Base64 encoder breaks its output into lines of 76 characters. Returns "" if encoding fails.
	 */
	public String Encoder(byte[] eb) throws Exception
	{
		String base64 = "";
		try
		{
			base64 = Base64.getMimeEncoder().encodeToString(eb);
		} catch (Exception e)
		{
			log.error(new StringBuffer("[Encoder 중 오류 발생] =").append(
					e.toString()).toString());
			e.printStackTrace();
		}
		return base64;
	}

	/**
	 * Copies in 1 KB chunks. FileOutputStream creates or truncates the output file, and the
	 * finally block closes both streams whether or not the copy succeeds.
	 */
	public void copyFile(File in, File out) throws Exception
	{
		FileInputStream fis = null;
		FileOutputStream fos = null;

		try
		{
			fis = new FileInputStream(in);
			fos = new FileOutputStream(out);

			byte[] buf = new byte[1024];
			int i = 0;
			while ((i = fis.read(buf)) != -1)
			{
				fos.write(buf, 0, i);
			}
		} catch (Exception e)
		{
			throw e;
		} finally
		{
			if (fis != null)
				fis.close();
			if (fos != null)
				fos.close();
		}
	}

}
