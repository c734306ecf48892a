package com.lanlevik.easytrackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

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
}
