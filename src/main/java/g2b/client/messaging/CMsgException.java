/*
 * Carries an error code and a location along with the message; both are set once and only read
 * back.
 */
package g2b.client.messaging;

/**
 * 메시지 처리 오류. 오류코드(seq)와 오류위치(location)를 함께 전달한다.
 */
public class CMsgException extends Exception {

	private int seq = 0;
	private String location = "";

	public CMsgException(String message, int seq, String location) {
		super(message);
		this.seq = seq;
		this.location = location;
	}

	public int getSeq() {
		return seq;
	}

	public String getLocation() {
		return location;
	}
}
