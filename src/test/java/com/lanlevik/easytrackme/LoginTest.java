/*
 * Tests sign-in against the test server held in `server`, driving LoginActivity through the base
 * class's helpers. They check four things: the screen reached, the app's globals, the field errors
 * or warnings shown, and the preferences "myurl", "myport" and "redirect" that point the app at a
 * server. Tests that need an unusual reply start their own server. That is either a second
 * TrackingServer that redirects to `server`, or a one-connection TLS listener built by answering()
 * that sends fixed replies. The last test uses the main looper's fake clock to follow the
 * service's keep-alives and its shutdown after unbinding.
 */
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

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import stubs.server.TrackingServer;

public class LoginTest extends AppTestBase {

	@Test
	public void signInReachesMainMenuAndFillsGlobals() throws Exception {
		ActivityController<MartixActivity> menu = signIn();
		// The action bar title equal to R.string.main shows that sign-in ended on the main menu
		// rather than on another MartixActivity screen.
		assertEquals(app.getString(R.string.main), menu.get().getActionBar().getTitle());
		// The expected counts and names are the server's data for the demo account, with Dad taken
		// as the current member when no earlier choice is stored.
		assertEquals(2, app.GroupMemberJson.length());
		assertEquals("Family", app.GetCurrentGroup().getString("group_name"));
		assertEquals("Dad", app.GetCurrentMember().getString("name"));
		assertEquals(2, app.badge);
		// The service's end closes its connection, though its thread is waiting on a read.
		service.onDestroy();
		// This polls until the server holds no open connection, which can only happen once the
		// service's socket is really closed.
		waitFor(() -> server.connections() == 0);
	}

	@Test
	public void lastPickedMemberIsCurrentAfterSignIn() throws Exception {
		// Writing member 4 to this preference file with commit() makes it readable before sign-in
		// starts, so Fleet and Truck replace the default Family and Dad.
		app.getSharedPreferences("EASYTRACKME_LAST_MEMBER_ID", 0).edit().putInt("member_id", 4).commit();
		signIn();
		assertEquals("Fleet", app.GetCurrentGroup().getString("group_name"));
		assertEquals("Truck", app.GetCurrentMember().getString("name"));
	}

	@Test
	public void emptyFieldAndWrongPasswordStayOnLogin() throws Exception {
		ActivityController<LoginActivity> login = typeLogin("", "demo123");
		EditText user = (EditText) login.get().findViewById(R.id.editTextUserId);
		// No waitFor is needed here, because the empty field is caught before any request is sent
		// and the error is set during the click.
		assertEquals(app.getString(R.string.error_field_required), user.getError());

		type(login.get(), R.id.editTextUserId, "demo");
		type(login.get(), R.id.editTextPassword, "nope");
		click(login.get(), R.id.btnSignIn);
		EditText password = (EditText) login.get().findViewById(R.id.editTextPassword);
		// A wrong password is only known from the server's reply, which arrives on another thread,
		// so the error is polled for.
		waitFor(() -> password.getError() != null);
		assertEquals(app.getString(R.string.error_incorrect_password), password.getError());
		assertFalse(login.get().isFinishing());
		// A failed sign-in leaves the global member list unset.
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
		// Port 0 lets the system pick a free port; closing the socket at once leaves a port
		// nothing listens on, so the app's connect is refused.
		ServerSocket free = new ServerSocket(0);
		free.close();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("myport", free.getLocalPort()).commit();
		ActivityController<LoginActivity> login = typeLogin("demo", "demo123");
		assertWarning(R.string.error_connect);
		assertFalse(login.get().isFinishing());
	}

	@Test
	public void redirectIsFollowedOnceAndSignInSucceedsThere() throws Exception {
		// This server listens on an ephemeral port, and the test expects it to send the app on to
		// `server`'s port.
		TrackingServer first = TrackingServer.start(0, "127.0.0.1", server.getPort());
		try {
			pointAt(first);
			signIn();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
			// After the redirect is followed, the new port is saved and "redirect" is cleared to
			// false, which blocks a second redirect.
			assertEquals(server.getPort(), prefs.getInt("myport", 0));
			assertFalse(prefs.getBoolean("redirect", true));
		} finally {
			first.stop();
		}
	}

	@Test
	public void secondRedirectIsNotFollowedAndShowsTheFailedLogin() throws Exception {
		TrackingServer again = TrackingServer.start(0, "127.0.0.1", server.getPort());
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
			// With "redirect" already false, the app must not follow this server's redirect. It
			// reports a failed login instead and keeps `again`'s port in "myport".
			prefs.edit().putBoolean("redirect", false).commit();	// one redirect was followed before
			pointAt(again);
			ActivityController<LoginActivity> login = typeLogin("demo", "demo123");
			EditText password = (EditText) login.get().findViewById(R.id.editTextPassword);
			waitFor(() -> password.getError() != null);
			assertEquals(app.getString(R.string.error_incorrect_password), password.getError());
			assertFalse(login.get().isFinishing());
			assertEquals(again.getPort(), prefs.getInt("myport", 0));
		} finally {
			again.stop();
		}
	}

	/**
	 * A successful authorization reply with badge 0 and no groups, the least the app accepts as
	 * signed in.
	 */
	private static final String SIGNED_IN = "{\"target\":\"get_authorization\",\"result\":true,\"badge\":0,\"groups\":[]}";

	@Test
	public void serverWhoseCertificateNamesAnotherHostIsRefused() throws Exception {
		// The stand-in's certificate names 127.0.0.1 and localhost; this machine answers on 127.0.0.2 too.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("myurl", "127.0.0.2")
				.putInt("myport", answering("127.0.0.2", SIGNED_IN)).commit();
		ActivityController<LoginActivity> login = typeLogin("demo", "demo123");
		// The listener would answer with SIGNED_IN, so ending on error_connect shows the TLS host
		// name check, not the reply, rejected the server.
		assertWarning(R.string.error_connect);
		assertFalse(login.get().isFinishing());
	}

	@Test
	public void twoRepliesInOneReadAreBothHandled() throws Exception {
		String online = "{\"target\":\"online\",\"imei\":\"" + DAD + "\",\"online\":true}";
		// Both replies reach the app in one write, the "online" notice first. The login can only
		// finish if the app splits the read into frames and handles the second one too.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("myport", answering("127.0.0.1", online, SIGNED_IN)).commit();
		ActivityController<LoginActivity> login = typeLogin("demo", "demo123");
		waitFor(() -> login.get().isFinishing());
	}

	/** A server with the stand-in's key on the address given: it answers the login with these replies in one write. */
	private static int answering(String address, String... replies) throws Exception {
		// The PKCS12 key from the test resources is the server's identity. No trust managers are
		// given, because the listener never asks the client for a certificate.
		KeyStore key = KeyStore.getInstance("PKCS12");
		key.load(LoginTest.class.getResourceAsStream("/server.p12"), "changeit".toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(key, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		ServerSocket listener = tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName(address));
		StringBuilder frames = new StringBuilder();
		for (String reply : replies)
			frames.append(DataParser.Encode(new JSONObject().put("data", reply)));
		byte[] answer = frames.toString().getBytes(StandardCharsets.UTF_8);
		Thread thread = new Thread(() -> {
			try (ServerSocket l = listener; Socket socket = l.accept()) {
				InputStream in = socket.getInputStream();
				// The login request is taken to fit in one read of up to 16384 bytes; its content
				// is never checked.
				in.read(new byte[16384]);
				socket.getOutputStream().write(answer);
				socket.getOutputStream().flush();
				while (in.read(new byte[16384]) > 0);	// held open until the app closes it
			} catch (Exception e) {
				// the app closed the connection
			}
		});
		// Being a daemon thread, a listener still blocked in accept() or read() does not keep the
		// JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
		return listener.getLocalPort();
	}

	@Test
	public void keepAliveEvery30sWhileBoundAndConnectionEnds30sAfterLastUnbind() throws Exception {
		ActivityController<MartixActivity> menu = signIn();
		for (int i = 1; i <= 3; i++) {
			// The first keep-alive comes with sign-in; each further one needs 30 seconds of
			// main-looper time, which idleFor runs without real waiting. For example, i = 3
			// expects 3 after 60 seconds.
			if (i > 1)
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			final int n = i;
			waitFor(() -> server.keepAlives() == n);
		}
		tile(menu, 0, MainActivity.class).pause().stop();	// the live screen registered Dad for pushes, and sent a keep-alive
		waitFor(() -> server.keepAlives() == 4);
		service.onUnbind(new Intent(app, SSLService.class));	// the system's call once the last screen unbinds
		// 29 seconds after the unbind the service must still run. The report gives the connection
		// traffic, and the count stays at 4 because no keep-alive has fallen due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		server.report(DAD, 22.3, 114.2, 5);
		settle();
		assertTrue(service.isRun());
		assertEquals(4, server.keepAlives());
		// The 30th second passes, and the test then waits for the service to stop and the server
		// to see its connection close.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		server.report(DAD, 22.3, 114.2, 5);
		waitFor(() -> !service.isRun() && server.connections() == 0);
	}
}
