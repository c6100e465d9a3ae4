/*
 * Stand-in for the app's chat server, which is gone: Apache Vysper embedded as a small XMPP server
 * for the domain "localhost". Accounts come from a plain text file, one "user password Display Name"
 * a line; each account has every other on its roster, named, subscription both. STARTTLS uses a
 * localhost certificate that keytool makes at start. Messages to a signed-out user are dropped.
 *
 * Usage: XmppServer <accounts file> [port]   (port 5222 when left out)
 */
package xmppserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.storage.StorageProviderRegistry;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.modules.roster.AskSubscriptionType;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.SubscriptionType;
import org.apache.vysper.xmpp.modules.roster.persistence.RosterManager;
import org.apache.vysper.xmpp.server.XMPPServer;

public class XmppServer {

	static final String DOMAIN = "localhost";
	static final String KEYSTORE_PASSWORD = "changeit";

	public static void main(String[] args) throws Exception {
		// Java's TLS 1.3 with Vysper's MINA hangs logins at random.
		System.setProperty("jdk.tls.server.protocols", "TLSv1.2");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 5222;

		List<String[]> accounts = new ArrayList<String[]>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), "UTF-8"));
		for (String line; (line = reader.readLine()) != null;) {
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("#")) {
				accounts.add(line.split("\\s+", 3));
			}
		}
		reader.close();

		StorageProviderRegistry registry = new MemoryStorageProviderRegistry();
		AccountManagement accountManagement = (AccountManagement) registry.retrieve(AccountManagement.class);
		RosterManager rosterManager = (RosterManager) registry.retrieve(RosterManager.class);
		for (String[] account : accounts) {
			accountManagement.addUser(EntityImpl.parse(account[0] + "@" + DOMAIN), account[1]);
		}
		for (String[] account : accounts) {
			for (String[] other : accounts) {
				if (other != account) {
					rosterManager.addContact(EntityImpl.parse(account[0] + "@" + DOMAIN), new RosterItem(
							EntityImpl.parse(other[0] + "@" + DOMAIN), other.length > 2 ? other[2] : other[0],
							SubscriptionType.BOTH, AskSubscriptionType.NOT_SET));
				}
			}
		}

		XMPPServer server = new XMPPServer(DOMAIN);
		server.setStorageProviderRegistry(registry);
		TCPEndpoint endpoint = new TCPEndpoint();
		endpoint.setPort(port);
		server.addEndpoint(endpoint);
		server.setTLSCertificateInfo(makeKeystore(), KEYSTORE_PASSWORD);
		server.start();
		System.out.println("XMPP server ready on port " + port + " with " + accounts.size() + " accounts");
	}

	static File makeKeystore() throws Exception {
		File dir = File.createTempFile("xmpp-server", "");
		dir.delete();
		dir.mkdirs();
		File keystore = new File(dir, "localhost.jks");
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", DOMAIN, "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=" + DOMAIN, "-validity", "3650", "-storetype", "JKS", "-keystore",
				keystore.getPath(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		keystore.deleteOnExit();
		dir.deleteOnExit();
		return keystore;
	}
}
