/*
 * Stand-in for the commercial toolkit class secu.lib.Secu:
 * the party's own key pair and certificate for P7SignAndEnvMessage and MakeSoap, read from the
 * security config file exactly as signgate.xml.util.XmlSecu reads it (JDK KeyStore), except
 * that a loading error is thrown at once by the constructor.
 */
package secu.lib;

import signgate.xml.util.XmlSecu;

public class Secu extends XmlSecu {

	public Secu(String configPath) throws Exception {
		super(configPath);
		if (getLoadError() != null) throw new Exception(getLoadError());
	}
}
