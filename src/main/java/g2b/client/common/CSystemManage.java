package g2b.client.common;

/**
 * 시스템 관리 객체.
 * CSendThread 가 필드로 만들기만 하고 멤버는 쓰지 않으므로 빈 클래스로 둔다.
 */
public class CSystemManage {
}
