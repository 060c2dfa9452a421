package g2b.client.common;

import g2b.client.entity.CSysLogEntity;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * 클라이언트 상태 점검 (PINGPO 응답용).
 * 세 줄을 만든다. 필드는 CSysLogEntity 순서 : 이름, 상태, 점검일시, 설명
 * 0 SENDDEMON : 송신 데몬. SendRoot/demonStatus 첫 줄이 running 이면 running, 아니면 stopped
 * 1 RCVDOC    : 수신 서블릿의 저장 폴더. RcvRoot 에 쓸 수 있으면 running, 아니면 stopped
 * 2 HOME      : 설치 홈. conf/Config.conf 를 읽을 수 있고 여유 공간이 MIN_FREE_MB 이상이면 normal, 아니면 error
 */
public class CDaemonMoniter {

	private static final String GB_URI = "urn:g2b:client:gb";

	/* 설치 홈의 최소 여유 공간(MB) */
	private static final long MIN_FREE_MB = 10;

	/**
	 * 상태 문서를 만든다.
	 * /gb:SysLog/SystemLog/SysLogList/SysLogListItem 세 개
	 */
	public Document setDemonStatus() {
		CConfigInfo config = new CConfigInfo();
		CSysLogEntity sle = new CSysLogEntity();
		String now = CCommonUtils.getFormalTime();

		Namespace gb = Namespace.getNamespace("gb", GB_URI);
		Element list = new Element("SysLogList");
		Element root = new Element("SysLog", gb);
		root.addContent(new Element("SystemLog").addContent(list));
		Document doc = new Document(root);

		// 필드명 : 경로의 마지막 단계에서 접두어를 뺀 것
		Vector fields = sle.getChildNodes();
		for (int i = 0; i < fields.size(); i++) {
			String xpath = (String)fields.get(i);
			fields.set(i, xpath.substring(xpath.lastIndexOf(":") + 1));
		}

		// 0. 송신 데몬 (설명 : before/ 에서 송신을 기다리는 파일 수)
		String sendRoot = config.getSendRoot();
		String sendStatus = "running".equals(readFirstLine(sendRoot + "demonStatus")) ? "running" : "stopped";
		addRow(list, gb, fields, new String[] {"SENDDEMON", sendStatus, now,
			new StringBuffer("waiting=").append(countFiles(sendRoot + "before/")).toString()});

		// 1. 수신 서블릿 저장 폴더 (설명 : before/ 에 수신되어 처리를 기다리는 파일 수)
		File rcvRoot = new File(config.getRcvRoot());
		String rcvStatus = (rcvRoot.isDirectory() && rcvRoot.canWrite()) ? "running" : "stopped";
		addRow(list, gb, fields, new String[] {"RCVDOC", rcvStatus, now,
			new StringBuffer("waiting=").append(countFiles(config.getRcvRoot() + "before/")).toString()});

		// 2. 설치 홈 (설명 : 여유 공간)
		File home = new File(CGetRootDir.rootDir);
		long freeMb = home.getUsableSpace() / (1024 * 1024);
		boolean confOk = new File(CGetRootDir.rootDir + "conf/Config.conf").canRead();
		String homeStatus = (confOk && freeMb >= MIN_FREE_MB) ? "normal" : "error";
		addRow(list, gb, fields, new String[] {"HOME", homeStatus, now,
			new StringBuffer("free=").append(freeMb).append("MB").append(confOk ? "" : " conf=unreadable").toString()});

		return doc;
	}

	/* 목록 항목 하나를 붙인다. */
	private void addRow(Element list, Namespace gb, Vector fields, String[] values) {
		Element item = new Element("SysLogListItem");
		for (int i = 0; i < fields.size(); i++) {
			item.addContent(new Element((String)fields.get(i), gb).setText(values[i]));
		}
		list.addContent(item);
	}

	/* 파일의 첫 줄. 읽을 수 없으면 "" */
	private String readFirstLine(String path) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(path, "r");
			String line = raf.readLine();
			return line == null ? "" : line;
		} catch (Exception e) {
			return "";
		} finally {
			try { if (raf != null) raf.close(); } catch (Exception e) {}
		}
	}

	/* 폴더 안의 파일 수. 폴더가 없으면 0 */
	private int countFiles(String dir) {
		File[] files = new File(dir).listFiles();
		int n = 0;
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile()) n++;
		}
		return n;
	}
}
