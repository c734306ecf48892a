package com.lanlevik.easytrackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import stubs.server.TrackingServer;

public class LoginTest extends AppTestBase {

	@Test
	public void signInReachesMainMenuAndFillsGlobals() throws Exception {
		ActivityController<MartixActivity> menu = signIn();
		assertEquals(app.getString(R.string.main), menu.get().getActionBar().getTitle());
		assertEquals(2, app.GroupMemberJson.length());
		assertEquals("Family", app.GetCurrentGroup().getString("group_name"));
		assertEquals("Dad", app.GetCurrentMember().getString("name"));
		assertEquals(2, app.badge);
	}

	@Test
	public void lastPickedMemberIsCurrentAfterSignIn() throws Exception {
		app.getSharedPreferences("EASYTRACKME_LAST_MEMBER_ID", 0).edit().putInt("member_id", 4).commit();
		signIn();
		assertEquals("Fleet", app.GetCurrentGroup().getString("group_name"));
		assertEquals("Truck", app.GetCurrentMember().getString("name"));
	}

	@Test
	public void emptyFieldAndWrongPasswordStayOnLogin() throws Exception {
		ActivityController<LoginActivity> login = typeLogin("", "demo123");
		EditText user = (EditText) login.get().findViewById(R.id.editTextUserId);
		assertEquals(app.getString(R.string.error_field_required), user.getError());

		type(login.get(), R.id.editTextUserId, "demo");
		type(login.get(), R.id.editTextPassword, "nope");
		click(login.get(), R.id.btnSignIn);
		EditText password = (EditText) login.get().findViewById(R.id.editTextPassword);
		waitFor(() -> password.getError() != null);
		assertEquals(app.getString(R.string.error_incorrect_password), password.getError());
		assertFalse(login.get().isFinishing());
		assertNull(app.GroupMemberJson);
	}

	@Test
	public void expiredAccountShowsNoticeAndStays() throws Exception {
		ActivityController<LoginActivity> login = typeLogin("old", "old123");
		assertWarning(R.string.expired);
		assertFalse(login.get().isFinishing());
	}

	@Test
	public void closedPortShowsCannotConnect() throws Exception {
		ServerSocket free = new ServerSocket(0);
		free.close();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("myport", free.getLocalPort()).commit();
		ActivityController<LoginActivity> login = typeLogin("demo", "demo123");
		assertWarning(R.string.error_connect);
		assertFalse(login.get().isFinishing());
	}

	@Test
	public void redirectIsFollowedOnceAndSignInSucceedsThere() throws Exception {
		TrackingServer first = TrackingServer.start(0, "127.0.0.1", server.getPort());
		try {
			pointAt(first);
			signIn();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
			assertEquals(server.getPort(), prefs.getInt("myport", 0));
			assertFalse(prefs.getBoolean("redirect", true));
		} finally {
			first.stop();
		}
	}

	@Test
	public void keepAliveEvery30sWhileBoundAndConnectionEnds30sAfterLastUnbind() throws Exception {
		ActivityController<MartixActivity> menu = signIn();
		for (int i = 1; i <= 3; i++) {
			if (i > 1)
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			final int n = i;
			waitFor(() -> server.keepAlives() == n);
		}
		tile(menu, 0, MainActivity.class).pause().stop();	// the live screen registered Dad for pushes, and sent a keep-alive
		waitFor(() -> server.keepAlives() == 4);
		service.onUnbind(new Intent(app, SSLService.class));	// the system's call once the last screen unbinds
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		server.report(DAD, 22.3, 114.2, 5);
		settle();
		assertTrue(service.isRun());
		assertEquals(4, server.keepAlives());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		server.report(DAD, 22.3, 114.2, 5);
		waitFor(() -> !service.isRun() && server.connections() == 0);
	}
}
