/*
 * Logs the demo user in by filling in and submitting the Login screen; other test classes call
 * logIn() first when the server needs a session, and the test here checks that a user key is kept.
 */
package com.velrabex;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.draratia.pkapp.util.UILApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

	/** Logs the catalogue's demo user in through the app's own Login screen. */
	static Login logIn() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.user)).setText("13800138000");
		((EditText) login.findViewById(R.id.password)).setText("123456");
		login.findViewById(R.id.login).performClick();
		// Login finishes itself only after a successful reply, so this wait means the session is
		// in place for the caller.
		idleUntil(() -> login.isFinishing());
		return login;
	}

	@Test
	public void loginKeepsTheUsersKey() {
		logIn();
		// UILApplication.keyId holds the logged-in user's key and is empty before a login.
		assertEquals(false, UILApplication.keyId.isEmpty());
	}
}
