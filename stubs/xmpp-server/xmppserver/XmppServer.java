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
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.StanzaLoggingFilter;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.StorageProviderRegistry;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.modules.roster.AskSubscriptionType;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.SubscriptionType;
import org.apache.vysper.xmpp.modules.roster.persistence.RosterManager;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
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
		PrologFreeEndpoint endpoint = new PrologFreeEndpoint();
		endpoint.port = port;
		server.addEndpoint(endpoint);
		server.setTLSCertificateInfo(makeKeystore(), KEYSTORE_PASSWORD);
		server.start();
		System.out.println("XMPP server ready on port " + port + " with " + accounts.size() + " accounts");
	}

	/**
	 * Vysper's TCP endpoint, but leaving out the optional XML declaration before each stream header:
	 * Smack 3.2.1 at times reads a restarted stream's declaration with its old parser and drops the
	 * connection.
	 */
	static class PrologFreeEndpoint implements Endpoint {

		static final byte[] PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes();

		int port;
		ServerRuntimeContext context;
		NioSocketAcceptor acceptor;

		public void setServerRuntimeContext(ServerRuntimeContext serverRuntimeContext) {
			context = serverRuntimeContext;
		}

		public void start() throws IOException {
			acceptor = new NioSocketAcceptor();
			DefaultIoFilterChainBuilder filters = new DefaultIoFilterChainBuilder();
			filters.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory() {
				@Override
				public ProtocolEncoder getEncoder(IoSession session) throws Exception {
					return prologFree(super.getEncoder(session));
				}
			}));
			filters.addLast("loggingFilter", new StanzaLoggingFilter());
			acceptor.setFilterChainBuilder(filters);
			XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
			handler.setServerRuntimeContext(context);
			acceptor.setHandler(handler);
			acceptor.setReuseAddress(true);
			acceptor.bind(new InetSocketAddress(port));
		}

		public void stop() {
			acceptor.unbind();
			acceptor.dispose();
		}

		static ProtocolEncoder prologFree(final ProtocolEncoder encoder) {
			return new ProtocolEncoderAdapter() {
				public void encode(IoSession session, Object message, final ProtocolEncoderOutput out) throws Exception {
					encoder.encode(session, message, new ProtocolEncoderOutput() {
						public void write(Object encoded) {
							IoBuffer buffer = (IoBuffer) encoded;
							// Vysper's encoder puts the declaration ahead of a stream header,
							// whereas this wrapper skips it. It moves the position past those
							// bytes only when a written buffer begins with exactly them, and
							// passes every other buffer unchanged.
							boolean prolog = buffer.remaining() >= PROLOG.length;
							for (int i = 0; prolog && i < PROLOG.length; i++) {
								prolog = buffer.get(buffer.position() + i) == PROLOG[i];
							}
							if (prolog) {
								buffer.position(buffer.position() + PROLOG.length);
							}
							out.write(buffer);
						}

						public void mergeAll() {
							out.mergeAll();
						}

						public WriteFuture flush() {
							return out.flush();
						}
					});
				}
			};
		}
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
