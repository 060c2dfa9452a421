/*
 * Produces identifiers for messaging: MIME boundaries, and document management numbers built from
 * a sender ID, the date-time, a short random token and a document number. The token and the
 * counter seq are static and shared by all callers. getRandomNo and getDocManagementNo are
 * synchronized so concurrent calls do not interleave their updates.
 */
package g2b.client.messaging;

import g2b.client.common.CCommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

public class CMakeRandomNum
{

	private static String _SENDCODE;
	private static String tmpRan = "";

	private static String docMangeNo;
	private static Vector xmlFileName;
	private static Vector sendNo;

	private static String strMiliSecNow = null;

	/**
	 * Counter whose last digit goes into each token. It starts at 10, and creating an instance
	 * reseeds it to a random value from 10 to 99.
	 */
	private static int seq = 10;

	private static int seql = 100000;
	public static String serDeli = "";

	private static Random rnd = new Random();

	public CMakeRandomNum()
	{
		seq = getRandomTwoDigit();
	}

	// xml 문서 관리 번호 생성
	public static synchronized String getDocManagementNo(String senderId,
			String docNo)
	{

		docMangeNo = new StringBuffer(String.valueOf(senderId)).append(".").append(
				CCommonUtils.getDateTime()).append(".").append(
				getRandomNo()).append(".").append(docNo).toString();

		return docMangeNo;
	}

	// MIME Boundary 생성: "g2bPart_" + 8자리 + "." + 8자리 (하이픈 없음)
	public static String getBoundary()
	{

		Random r = new Random();
		StringBuffer buff = new StringBuffer();
		byte b;
		char c;
		for (int i = 0; i < 32; i++)
		{
			// Values 0–9 become digits, and values 10–15 map to character codes 75–80, 'K' through
			// 'P'. Only the first 16 of the 32 characters are used.
			b = (byte) (Math.abs(r.nextInt()) % 16);
			if (b >= 10)
				c = (char) (65 + b);
			else
				c = (char) (48 + b);

			buff.append(c);
		}

		StringBuffer uuid = new StringBuffer();
		uuid.append("g2bPart_");
		for (int i = 0; i < 8; i++)
			uuid.append(buff.charAt(i));
		uuid.append('.');
		for (int i = 8; i < 16; i++)
			uuid.append(buff.charAt(i));

		return uuid.toString();
	}

	// 난수 생성 처리
	public static synchronized String getRandomNo()
	{

		tmpRan = "";
		SimpleDateFormat sdfMiliSec = new SimpleDateFormat("SSS");
		Date timeNow = null;
		int one = 0;

		timeNow = new Date();
		strMiliSecNow = sdfMiliSec.format(timeNow);

		// seq가 99를 넘으면 새 두 자리 난수로 재설정
		if (seq > 99) seq = getRandomTwoDigit();

		// Example: at 345 ms with seq 27 the token is "3457A" and seq becomes 28. Once seq passes
		// 99 it is redrawn.
		one = seq % 10;
		tmpRan = new StringBuffer(strMiliSecNow).append(one).append("A").toString(); 
		seq++;
		return tmpRan.trim();
	}

	private static int getRandomTwoDigit()
	{

		int twoDigit = 0;

		
		String rlt = "";

		do
		{

			// Padding and keeping the last two characters turns 7 into "07". The loop rejects 0–9,
			// so the result always lies between 10 and 99.
			rlt = new StringBuffer("00").append(rnd.nextInt(100)).toString(); // 0-99
			rlt = rlt.substring(rlt.length() - 2, rlt.length());
			twoDigit = Integer.parseInt(rlt);

		} while (twoDigit <= 9);

		return twoDigit;
	}
}
