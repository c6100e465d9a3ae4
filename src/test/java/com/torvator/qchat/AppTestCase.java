/*
 * Base class for Robolectric tests that run the app against a real XMPP server started in a
 * separate JVM. Before each test, setUpServer starts that server once per test JVM and publishes
 * its host and port as system properties. It then posts the network sticky broadcast. After each
 * test, resetApp disconnects every partner connection and the app's ChatEngine on bounded helper
 * threads, then destroys the service singletons so the next test starts from storage. The
 * protected helpers drive the main looper, sign in through the real sign-in screen, and open plain
 * partner connections. connectPartner needs sPort, so it can only be used once setUpServer has
 * run.
 */
package com.torvator.qchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.torvator.qchat.Core.ChatEngine;
import com.torvator.qchat.Screen.ScreenChat;
import com.torvator.qchat.Screen.ScreenSignin;
import com.torvator.qchat.Service.MainService;
import com.torvator.qchat.Service.QContactService;
import com.torvator.qchat.Service.QHistoryService;
import com.torvator.qchat.Service.SettingService;
import com.torvator.qchat.Utils.StringEncryption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTypeface;

/**
 * Starts the stand-in chat server once (on a free port, with the accounts below) and resets the
 * app's singletons after each test; the helpers do the host's part (services, main looper).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * Each row is username, password and display name; startServer writes them in that order, and
	 * tests pick accounts by row index 0 to 3.
	 */
	protected static final String[][] ACCOUNTS = { { "ann", "ann-pw", "Ann Adams" },
			{ "ben", "ben-pw", "Ben Brown" }, { "cat", "cat-pw", "Cat Clark" }, { "fbu", "fbu-pw", "Facebook User" } };

	/**
	 * Static, so one server process is shared by every test class in the JVM; it stays null until
	 * the first setUpServer.
	 */
	private static Process sServer;
	/**
	 * Written once by startServer and read by setUpServer and connectPartner.
	 */
	private static int sPort;

	protected Application app;

	@Before
	public void setUpServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The null check and the start happen under the class lock, so only one caller can start
		// the process.
		synchronized (AppTestCase.class) {
			if (sServer == null) {
				startServer();
			}
		}
		// Set again for every test, before any screen or service is built, so code that reads
		// these properties finds the running server.
		System.setProperty("qchat.xmpp.host", "localhost");
		System.setProperty("qchat.xmpp.port", String.valueOf(sPort));
		// the system keeps the network state as a sticky broadcast
		app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	private static void startServer() throws Exception {
		File accounts = File.createTempFile("accounts", ".txt");
		accounts.deleteOnExit();
		FileWriter writer = new FileWriter(accounts);
		for (String[] account : ACCOUNTS) {
			writer.write(account[0] + " " + account[1] + " " + account[2] + "\n");
		}
		writer.close();
		// Binding to port 0 makes the system pick a free port; the socket is closed at once so the
		// server process can bind that number itself.
		ServerSocket socket = new ServerSocket(0);
		sPort = socket.getLocalPort();
		socket.close();
		// Uses the same java binary and classpath as the test run, so the server class is found on
		// the test classpath.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The arguments are the accounts file path, then the port. Error output is merged into
		// standard output, so a single stream both signals readiness and must be drained.
		sServer = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "xmppserver.XmppServer",
				accounts.getPath(), String.valueOf(sPort)).redirectErrorStream(true).start();
		final Process server = sServer;
		// No per-class teardown stops the server, so this hook destroys it when the test JVM
		// exits.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				server.destroy();
			}
		});
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Starting from "" makes the loop read at least once; it blocks until some output line
		// contains "ready". End of stream means the process exited before that.
		for (String line = ""; !line.contains("ready");) {
			line = out.readLine();
			if (line == null) {
				throw new IllegalStateException("the chat server did not start");
			}
		}
		// After startup, output is still read and thrown away so the server never blocks on a full
		// pipe; as a daemon thread it does not keep the JVM alive.
		Thread drain = new Thread() {
			@Override
			public void run() {
				try {
					while (out.readLine() != null) {
					}
				} catch (Exception e) {
				}
			}
		};
		drain.setDaemon(true);
		drain.start();
	}

	/**
	 * Filled by connectPartner and emptied by resetApp; it is static because connectPartner is
	 * static.
	 */
	private static final java.util.List<XMPPConnection> sPartners = new java.util.ArrayList<XMPPConnection>();

	@After
	public void resetApp() throws Exception {
		// Partners are disconnected first, each on its own bounded thread, then the app's own
		// connection.
		for (final XMPPConnection partner : sPartners) {
			inTime(new Runnable() {
				public void run() {
					partner.disconnect();
				}
			});
		}
		sPartners.clear();
		inTime(new Runnable() {
			public void run() {
				ChatEngine.getInstance().disconnect();
			}
		});
		// Destroying the singletons makes the next getInstance build fresh ones that reread
		// storage for the user it is given.
		QHistoryService.destroyInstance();
		QContactService.destroyInstance();
		SettingService.destroyInstance();
		// The static field would otherwise carry the last opened chat into the next test.
		ScreenChat.currentChattingId = "";
	}

	/** Smack 3.2.1 at times loses its writer's wake-up and blocks a disconnect for good: it may hold the run 5 s at most. */
	private static void inTime(Runnable disconnect) throws InterruptedException {
		// The work runs on a daemon thread and the caller waits at most 5000 ms. A thread still
		// blocked after that is abandoned and does not keep the JVM alive.
		Thread thread = new Thread(disconnect);
		thread.setDaemon(true);
		thread.start();
		thread.join(5000);
	}

	protected static void idle() {
		// Runs every task queued on the main looper, including work posted from other threads
		// before this call.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, at most 60 seconds (a failed login can take 35). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Each pass idles the looper before calling the condition, so callbacks posted from
		// network threads run first. Passes repeat every 50 ms until the 60000 ms deadline.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("condition not reached in time");
	}

	private MainService service;

	/** Creates the service that the app started, unless it runs already, as the host would. */
	protected void createStartedService() {
		// Consumes the next started-service intent and asserts that it targets MainService. The
		// service is created only once per test instance; later calls just consume the intent.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(MainService.class.getName(), intent.getComponent().getClassName());
		if (service == null) {
			service = Robolectric.buildService(MainService.class, intent).create().get();
		}
	}

	/**
	 * The initial active network, kept on first use so that setNetwork(true) restores that same
	 * object.
	 */
	private NetworkInfo network;

	/** Takes the network away or gives it back; the system broadcasts the change. */
	protected void setNetwork(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (network == null) {
			network = cm.getActiveNetworkInfo();
		}
		// Passing null makes getActiveNetworkInfo report no network until a later call restores
		// it.
		shadowOf(cm).setActiveNetworkInfo(on ? network : null);
		app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	protected static void assertOpensChat(Intent intent, String partnerId) {
		assertEquals(ScreenChat.class.getName(), intent.getComponent().getClassName());
		assertEquals(partnerId, intent.getStringExtra("id"));
	}

	protected Intent nextStartedActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Whether the app gave the view its bold font (fonts/bold.ttf). */
	protected static boolean isBold(TextView view) {
		// Reads the font description that Robolectric recorded when the typeface was created; for
		// fonts/bold.ttf the family name contains "bold".
		return ((ShadowTypeface) Shadow.extract(view.getTypeface())).getFontDescription().getFamilyName()
				.contains("bold");
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		// Idles the looper so work the click handler posted runs before the caller asserts.
		idle();
	}

	protected void saveAccount(String[] account) {
		// Writes both keys to the default shared preferences; commit writes synchronously, so the
		// next screen built sees them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", account[0])
				.putString("password", StringEncryption.encrypt(account[1], "ENCRYPTION_KEY_PLACEHOLDER")).commit();
	}

	/** Signs in through the sign-in screen and waits for the home screen to be started. */
	protected void signIn(String[] account) throws Exception {
		// Empties the started-activity queue so the wait below can only be met by an activity
		// started after the login.
		shadowOf(app).clearNextStartedActivities();
		// setup() runs the screen through its start-up lifecycle; the service it starts is then
		// created by createStartedService.
		ActivityController<ScreenSignin> signin = Robolectric.buildActivity(ScreenSignin.class).setup();
		createStartedService();
		((TextView) signin.get().findViewById(R.id.screensignin_edtUsername)).setText(account[0]);
		((TextView) signin.get().findViewById(R.id.screensignin_edtPassword)).setText(account[1]);
		click(signin.get(), R.id.screensignin_btnLogin);
		// Waits for both the engine's logged-in flag and a started activity. peek leaves the
		// intent queued, so callers can take it with nextStartedActivity.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ChatEngine.getInstance().isLogged && shadowOf(app).peekNextStartedActivity() != null;
			}
		});
	}

	/** A plain XMPP client for the other side of a chat; disconnected after the test. */
	protected static XMPPConnection connectPartner(String[] account) throws Exception {
		// Connects to the same localhost port the app was given and logs in with resource
		// "partner".
		ConnectionConfiguration config = new ConnectionConfiguration("localhost", sPort);
		config.setTruststoreType("AndroidCAStore");
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		connection.login(account[0], account[1], "partner");
		// Registered so resetApp disconnects it after the test.
		sPartners.add(connection);
		return connection;
	}
}
