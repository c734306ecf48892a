/*
 * Runs one sign-in and prints what the user would see, for trying the app by hand. The account
 * comes from the system properties "user" and "password". The test waits for the first outcome:
 * the menu reached, a field error, or a dialog. It then prints the screen's title and the visible
 * texts that texts() collects, followed by any field error and the latest dialog's title and
 * message.
 */
package com.lanlevik.easytrackme;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: mvn -q -B test -Dtest=Start -Duser=demo -Dpassword=demo123
 * Starts the stand-in server on 127.0.0.1 and the app from its launcher screen pointed at it, signs in
 * with the given account (the seed account by default) and prints the screen reached, or the error shown.
 * Its name ends in no "Test", so the plain test run leaves it out.
 */
public class Start extends AppTestBase {

	@Test
	public void run() throws Exception {
		final ActivityController<LoginActivity> login = typeLogin(System.getProperty("user", "demo"), System.getProperty("password", "demo123"));
		final EditText user = (EditText) login.get().findViewById(R.id.editTextUserId);
		final EditText password = (EditText) login.get().findViewById(R.id.editTextPassword);
		// Only a finished login with the globals filled counts as success; any field error or
		// dialog ends the wait as a failure.
		waitFor(() -> (login.get().isFinishing() && app.GroupMemberJson != null) || user.getError() != null
				|| password.getError() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
		// A finished login has started the main menu, which open() brings up so its texts can be
		// read.
		Activity screen = login.get().isFinishing() ? open(login, MartixActivity.class).get() : login.get();
		// The action bar title is used when there is one, and the activity title otherwise.
		StringBuilder out = new StringBuilder("\nScreen: ").append(screen.getActionBar() != null ? screen.getActionBar().getTitle() : screen.getTitle()).append('\n');
		texts(screen.findViewById(android.R.id.content), out);
		for (EditText field : new EditText[] { user, password })
			if (field.getError() != null && !screen.isFinishing())
				out.append("Error (").append(field.getHint()).append("): ").append(field.getError()).append('\n');
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null)
			out.append("Dialog: ").append(shadowOf(dialog).getTitle()).append(": ").append(shadowOf(dialog).getMessage()).append('\n');
		System.out.println(out);
	}

	/** The texts of the visible views, in layout order; a password field's text is masked. */
	private static void texts(View view, StringBuilder out) {
		// An INVISIBLE or GONE view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Depth-first recursion in child order gives the layout order of the output.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
		else if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getTransformationMethod() instanceof PasswordTransformationMethod
					? text.getText().toString().replaceAll(".", "*") : text.getText().toString();
			if (view instanceof EditText)
				shown = "[" + text.getHint() + "] " + shown;
			if (!shown.isEmpty())
				out.append("  ").append(shown).append('\n');
		}
	}
}
