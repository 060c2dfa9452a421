package g2b.client.messaging;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/** 테스트용 : src/main/webapp 의 web.xml 로 수신 서블릿을 127.0.0.1:8082 에 띄운다. */
public class TestServer {

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(8082);
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading makes the web app use the classes on the test classpath.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		server.join();
	}
}
