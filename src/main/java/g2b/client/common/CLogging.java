/*
 * Writes one timestamped line per call, tagged with level, code and key, and appends it as UTF-8
 * to a per-level, per-day file under LogPath. The log folder is fixed when the logger is built,
 * while the date is read on each write so that a new file starts each day.
 */
package g2b.client.common;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 로그 기록.
 * 한 줄에 시각, 레벨, 코드, 키를 붙여 LogPath 아래 레벨별 일자 파일(DEBUG_yyyyMMdd.log 등)에 덧붙인다.
 */
public class CLogging {

	private String code = "";
	private String key = "";
	private String logPath = "";

	public CLogging(String code, String key) {
		this.code = code;
		this.key = key;
		this.logPath = new CConfigInfo().getLogPath();
	}

	public void debug(String msg) { write("DEBUG", msg); }

	public void info(String msg) { write("INFO", msg); }

	public void error(String msg) { write("ERROR", msg); }

	public void error(Exception e, String msg) {
		StringWriter sw = new StringWriter();
		// The full stack trace follows the message in the same entry.
		e.printStackTrace(new PrintWriter(sw));
		write("ERROR", new StringBuffer(msg).append(" ").append(sw.toString()).toString());
	}

	private void write(String level, String msg) {
		String line = new StringBuffer("[").append(CCommonUtils.getXmlDate()).append("][").append(level)
				.append("][").append(code).append("][").append(key).append("] ").append(msg).append(CConfigInfo.CRLF).toString();
		String path = new StringBuffer(logPath).append(level).append("_").append(CCommonUtils.getDate()).append(".log").toString();
		// Locking on the class serialises writers across all CLogging instances, so concurrent
		// lines do not interleave in a shared file.
		synchronized (CLogging.class) {
			try {
				// The file is opened in append mode and closed after every line, so nothing stays
				// buffered if the process stops.
				OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8");
				out.write(line);
				out.close();
			} catch (Exception e) {
				// If the file cannot be written, the line goes to standard error instead of being
				// lost.
				System.err.print(line);
			}
		}
	}
}
