/*
 * Tests signing in from ScreenSignin and the launcher. Without a saved account, ScreenHome starts
 * the sign-in screen. A good login stores the username and an encrypted password and opens home. A
 * wrong password reports failure, re-enables the form and saves nothing, and the same form then
 * signs in. An empty field or a lost network stops before any login attempt and leaves the button
 * usable.
 */
package com.torvator.qchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.torvator.qchat.Core.ChatEngine;
import com.torvator.qchat.Screen.ScreenHome;
import com.torvator.qchat.Screen.ScreenSignin;
import com.torvator.qchat.Utils.StringEncryption;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends AppTestCase {

	@Test
	public void launcherWithoutSavedAccountOpensSignin() {
		// No account is saved, so building ScreenHome starts ScreenSignin at once.
		Robolectric.buildActivity(ScreenHome.class).setup();
		assertEquals(ScreenSignin.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void goodAccountSavesItEncryptedAndOpensHome() throws Exception {
		signIn(ACCOUNTS[0]);
		assertEquals(ScreenHome.class.getName(), nextStartedActivity().getComponent().getClassName());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("ann", prefs.getString("username", ""));
		String saved = prefs.getString("password", "");
		// The stored password must differ from the typed one and decrypt back to it with the key
		// string given here.
		assertNotEquals("ann-pw", saved);
		assertEquals("ann-pw", StringEncryption.decrypt(saved, "ENCRYPTION_KEY_PLACEHOLDER"));
	}

	@Test
	public void wrongPasswordFailsAndUnlocksTheFormAndTheRightOneThenSignsIn() throws Exception {
		// The sign-in screen is built first and the started service after it; the login attempt
		// below needs both.
		final ScreenSignin signin = Robolectric.buildActivity(ScreenSignin.class).setup().get();
		createStartedService();
		((TextView) signin.findViewById(R.id.screensignin_edtUsername)).setText("ann");
		((TextView) signin.findViewById(R.id.screensignin_edtPassword)).setText("wrong");
		click(signin, R.id.screensignin_btnLogin);
		// The button is disabled as soon as the attempt starts, before any answer from the server.
		assertFalse(signin.findViewById(R.id.screensignin_btnLogin).isEnabled());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return signin.getString(R.string.login_failed).equals(text(signin, R.id.screensignin_tvStatus));
			}
		});
		// After the failure the button is usable again. There is no session or connection, and the
		// username was not saved.
		assertTrue(signin.findViewById(R.id.screensignin_btnLogin).isEnabled());
		assertFalse(ChatEngine.getInstance().isLogged);
		assertNull(ChatEngine.getInstance().getConnection());
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("username", ""));

		((TextView) signin.findViewById(R.id.screensignin_edtPassword)).setText("ann-pw");
		// The same screen retries; its finishing marks a successful login.
		click(signin, R.id.screensignin_btnLogin);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return signin.isFinishing();
			}
		});
		assertTrue(ChatEngine.getInstance().isLogged);
	}

	@Test
	public void emptyFieldOrNoNetworkStopsBeforeLogin() {
		ScreenSignin signin = Robolectric.buildActivity(ScreenSignin.class).setup().get();
		((TextView) signin.findViewById(R.id.screensignin_edtUsername)).setText("ann");
		// With the password left empty, the empty-data status is shown without trying to log in.
		click(signin, R.id.screensignin_btnLogin);
		assertEquals(signin.getString(R.string.login_empty_data), text(signin, R.id.screensignin_tvStatus));

		((TextView) signin.findViewById(R.id.screensignin_edtPassword)).setText("ann-pw");
		// With both fields filled but the network off, the no-network status is shown and the
		// button stays enabled.
		setNetwork(false);
		click(signin, R.id.screensignin_btnLogin);
		assertEquals(signin.getString(R.string.login_no_network), text(signin, R.id.screensignin_tvStatus));
		assertTrue(signin.findViewById(R.id.screensignin_btnLogin).isEnabled());
	}
}
