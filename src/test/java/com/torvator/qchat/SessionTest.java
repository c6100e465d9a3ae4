/*
 * Tests the session life cycle, driven through ChatEngine's singleton. A saved account logs in
 * from ScreenHome, with a "logging" status before "success". Logout drops the connection, blanks
 * the saved user and returns to sign-in, and settings stay per account. A socket closed under
 * Smack leads to an available presence being sent again. Losing the network logs out, and getting
 * it back logs in again.
 */
package com.torvator.qchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.torvator.qchat.Core.ChatEngine;
import com.torvator.qchat.Screen.ScreenHome;
import com.torvator.qchat.Screen.ScreenSetting;
import com.torvator.qchat.Screen.ScreenSignin;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SessionTest extends AppTestCase {

	/**
	 * Saves ben's account, builds the home screen and only then starts the service the login runs
	 * through.
	 */
	private ScreenHome startHomeWithSavedAccount() {
		saveAccount(ACCOUNTS[1]);
		ScreenHome home = Robolectric.buildActivity(ScreenHome.class).setup().get();
		createStartedService();
		return home;
	}

	@Test
	public void savedAccountLogsInInTheBackground() throws Exception {
		final ScreenHome home = startHomeWithSavedAccount();
		// Records each status text that differs from the previous one seen, so the test can check
		// that "logging" was shown at some poll before "success".
		final List<String> seen = new ArrayList<String>();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				String status = text(home, R.id.screenhome_tvStatus);
				if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(status)) {
					seen.add(status);
				}
				return status.equals(home.getString(R.string.login_success));
			}
		});
		assertTrue(seen.contains(home.getString(R.string.login_logging)));
		assertTrue(ChatEngine.getInstance().isLogged);
		// getUser returns the full ID with a resource after "/", and the split keeps only the bare
		// ID.
		assertEquals("ben@localhost", ChatEngine.getInstance().getConnection().getUser().split("/")[0]);
	}

	@Test
	public void logoutDisconnectsClearsAccountAndTheNextAccountGetsItsOwnSettings() throws Exception {
		signIn(ACCOUNTS[1]);
		// Takes away the ScreenHome start made by signing in, so the next started activity checked
		// is the one logout makes.
		nextStartedActivity();
		ScreenSetting setting = Robolectric.buildActivity(ScreenSetting.class).setup().get();
		// Ben turns notifications off and saves. After logout, ann must still see her own default
		// (checked) value.
		click(setting, R.id.cbNotif);
		click(setting, R.id.screensetting_tvSave);
		setting = Robolectric.buildActivity(ScreenSetting.class).setup().get();
		click(setting, R.id.btnLogout);
		assertFalse(ChatEngine.getInstance().isLogged);
		assertNull(ChatEngine.getInstance().getConnection());
		// The default "x" tells a stored empty string apart from a missing key: logout writes ""
		// rather than removing the username.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("username", "x"));
		assertEquals(ScreenSignin.class.getName(), nextStartedActivity().getComponent().getClassName());
		assertTrue(setting.isFinishing());

		signIn(ACCOUNTS[0]);
		setting = Robolectric.buildActivity(ScreenSetting.class).setup().get();
		assertTrue(((CheckBox) setting.findViewById(R.id.cbNotif)).isChecked());
	}

	@Test
	public void reconnectionSendsThePresenceAgain() throws Exception {
		signIn(ACCOUNTS[0]);
		XMPPConnection connection = (XMPPConnection) ChatEngine.getInstance().getConnection();
		final CountDownLatch available = new CountDownLatch(1);
		// Listens to outgoing presence only; the type filter is what makes the cast to Presence
		// safe.
		connection.addPacketSendingListener(new PacketListener() {
			public void processPacket(Packet packet) {
				if (((Presence) packet).isAvailable()) {
					available.countDown();
				}
			}
		}, new PacketTypeFilter(Presence.class));
		// Closes the connection's private socket by reflection to cut the stream under Smack. Once
		// it reconnects, an available presence has to be sent again within 60 seconds.
		Field socket = XMPPConnection.class.getDeclaredField("socket");
		socket.setAccessible(true);
		((Socket) socket.get(connection)).close();
		assertTrue(available.await(60, TimeUnit.SECONDS));
		assertTrue(connection.isAuthenticated());
	}

	@Test
	public void networkLostLogsOutAndNetworkBackLogsInAgain() throws Exception {
		final ScreenHome home = startHomeWithSavedAccount();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ChatEngine.getInstance().isLogged;
			}
		});
		// idle lets the app handle the network change before the status and engine are checked.
		setNetwork(false);
		idle();
		assertEquals(home.getString(R.string.login_no_network), text(home, R.id.screenhome_tvStatus));
		assertFalse(ChatEngine.getInstance().isLogged);
		assertNull(ChatEngine.getInstance().getConnection());

		setNetwork(true);
		// Also waits for the status view to be visible again, not only for the engine to report a
		// login.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ChatEngine.getInstance().isLogged
						&& home.findViewById(R.id.screenhome_tvStatus).getVisibility() == View.VISIBLE
						&& text(home, R.id.screenhome_tvStatus).equals(home.getString(R.string.login_success));
			}
		});
		assertEquals("ben@localhost", ChatEngine.getInstance().getConnection().getUser().split("/")[0]);
	}
}
