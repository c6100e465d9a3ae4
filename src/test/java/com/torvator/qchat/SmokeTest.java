package com.torvator.qchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torvator.qchat.Screen.ScreenHome;
import com.torvator.qchat.Screen.ScreenSignin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void launcherWithoutAccountOpensSignin() {
		Robolectric.buildActivity(ScreenHome.class).setup();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ScreenSignin.class.getName(), next.getComponent().getClassName());
	}
}
