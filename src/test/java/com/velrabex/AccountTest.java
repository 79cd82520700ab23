/*
 * Drives the account screens end to end under Robolectric, against the backend replacement set up
 * in AppTest. Each test builds an activity, types into its fields, clicks, and follows each
 * started intent into the next screen with open(). The helpers here idle the main looper until one
 * of three things appears: a started activity, an SMS code the backend holds, or a popup. This is
 * needed because the app's requests are answered later. Results are checked both in the app
 * (UILApplication fields, preferences, toasts) and in the backend's user records.
 */
package com.velrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draratia.pkapp.util.UILApplication;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Login, registration, quick login, password reset, phone and password changes. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {
	/**
	 * Shared by all tests in the JVM, so each call to newPhone gives an unused eleven-digit
	 * number: 139 followed by eight digits, the first being 13910000000.
	 */
	private static int next = 10000000;

	static String newPhone() {
		return "139" + next++;
	}

	/** A new user on the server (password 123456), logged in through the app's own Login. */
	static Map<String, Object> logInNewUser() {
		// Tests assert on this map after the app has changed the account. That relies on addUser
		// keeping this same map as the stored record.
		Map<String, Object> u = new LinkedHashMap<String, Object>();
		u.put("tel", newPhone());
		u.put("pwd", "e10adc3949ba59abbe56e057f20f883e");
		// The db belongs to the running backend, so writes from the test hold its lock.
		synchronized (server.db) {
			server.db.addUser(u);
		}
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.user, (String) u.get("tel"));
		type(login, R.id.password, "123456");
		// The returned intent is dropped. click still requires that the login starts a screen, or
		// it times out.
		click(login, login.findViewById(R.id.login));
		return u;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks the view and waits for the screen to start another one, which it returns. */
	static Intent click(Activity a, View v) {
		// performClick returns at once, but the app's request finishes later, so the looper idles
		// until a started activity is queued. getNextStartedActivity then also removes it from the
		// queue.
		v.performClick();
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	static Intent click(Activity a, int id) {
		return click(a, a.findViewById(id));
	}

	/** Waits for the SMS gateway to have sent the phone a code, and types it. */
	static void typeCode(Activity a, String phone) {
		// Backend.smsCode stays null until a code exists for that phone, which happens only after
		// the app's send request reaches the backend.
		idleUntil(() -> Backend.smsCode(phone) != null);
		type(a, R.id.code, Backend.smsCode(phone));
	}

	static View popupView(int id) {
		// Only the application's latest popup is searched for the id.
		idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	@Test
	public void loginOpensHomeWhenNoScreenAskedForItAndRefusesAShortPhone() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// A ten-digit number is refused before any request: a toast is shown and the button stays
		// enabled.
		type(login, R.id.user, "1380013800");
		login.findViewById(R.id.login).performClick();
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		assertTrue(login.findViewById(R.id.login).isEnabled());

		type(login, R.id.user, "13800138000");
		type(login, R.id.password, "123456");
		// Without a status extra, a successful login starts Home and stores the account's nickname
		// in the application.
		open(Home.class, click(login, R.id.login));
		assertEquals("晨曦", ((UILApplication) login.getApplication()).nickname);

		// With a status extra, the login finishes itself instead of starting another screen.
		Login fromScreen = Robolectric.buildActivity(Login.class, new Intent().putExtra("status", "status")).setup().get();
		type(fromScreen, R.id.user, "13800138000");
		type(fromScreen, R.id.password, "123456");
		fromScreen.findViewById(R.id.login).performClick();
		idleUntil(fromScreen::isFinishing);
		assertNull(shadowOf(fromScreen).getNextStartedActivity());
	}

	@Test
	public void registrationChecksThePhoneVerifiesTheCodeAndLogsIn() {
		String phone = newPhone();
		Register1 r1 = open(Register1.class, click(Robolectric.buildActivity(Login.class).setup().get(), R.id.register));
		assertEquals(Agreement.class.getName(), click(r1, R.id.agreement).getComponent().getClassName());
		type(r1, R.id.phone, phone);
		Register2 r2 = open(Register2.class, click(r1, R.id.register));
		typeCode(r2, phone);
		Register3 r3 = open(Register3.class, click(r2, R.id.next));
		type(r3, R.id.password, "abc123");
		type(r3, R.id.pcode, "yj8k2m");
		open(Home.class, click(r3, R.id.register));
		Map<String, Object> u = server.db.userBy("tel", phone);
		// A logged-in app holds the server's auth_key_id for the user as UILApplication.keyId.
		assertEquals(u.get("auth_key_id"), UILApplication.keyId);
		assertEquals("10001", u.get("inviter"));
	}

	@Test
	public void aRegisteredPhoneIsOfferedTheQuickLoginBySms() {
		String phone = (String) logInNewUser().get("tel");
		// Logs out in the app only; the phone stays registered on the server.
		UILApplication.keyId = "";
		Register1 r1 = Robolectric.buildActivity(Register1.class).setup().get();
		type(r1, R.id.phone, phone);
		// A registered phone gets a popup instead of Register2, and the popup's send button leads
		// to QuickLogin.
		r1.findViewById(R.id.register).performClick();
		QuickLogin q = open(QuickLogin.class, click(r1, popupView(R.id.send)));
		assertEquals(phone, ((TextView) q.findViewById(R.id.phone)).getText().toString());
		typeCode(q, phone);
		open(Home.class, click(q, R.id.login));
		Map<String, Object> u = server.db.userBy("tel", phone);
		assertEquals(u.get("auth_key_id"), UILApplication.keyId);
		assertEquals(u.get("uid"), ((UILApplication) q.getApplication()).uid);
	}

	@Test
	public void aForgottenPasswordIsResetBySmsAndLogsIn() {
		String phone = (String) logInNewUser().get("tel");
		FindPassword1 f1 = open(FindPassword1.class, click(Robolectric.buildActivity(Login.class).setup().get(), R.id.find_password));
		type(f1, R.id.phone, phone);
		FindPassword2 f2 = open(FindPassword2.class, click(f1, R.id.register));
		typeCode(f2, phone);
		FindPassword3 f3 = open(FindPassword3.class, click(f2, R.id.next));
		// Five characters break the length rule, so only a toast appears and no screen starts.
		type(f3, R.id.password, "12345");
		f3.findViewById(R.id.register).performClick();
		assertEquals("密码长度为6-16位字符", ShadowToast.getTextOfLatestToast());
		type(f3, R.id.password, "654321");
		open(Home.class, click(f3, R.id.register));
		assertEquals("c33367701511b4f6020ec61ded352059", server.db.userBy("tel", phone).get("pwd"));
		assertEquals(server.db.userBy("tel", phone).get("auth_key_id"), UILApplication.keyId);
	}

	@Test
	public void anUnregisteredPhoneInFindPasswordIsOfferedRegistration() {
		String phone = newPhone();
		FindPassword1 f1 = Robolectric.buildActivity(FindPassword1.class).setup().get();
		type(f1, R.id.phone, phone);
		f1.findViewById(R.id.register).performClick();
		// For an unregistered phone, the popup's send button starts Register2 and passes the phone
		// along.
		Intent r2 = click(f1, popupView(R.id.send));
		assertEquals(Register2.class.getName(), r2.getComponent().getClassName());
		assertEquals(phone, r2.getStringExtra("phone"));
	}

	@Test
	public void theBoundPhoneIsChangedAfterBothPhonesAreVerified() {
		Map<String, Object> u = logInNewUser();
		String old = (String) u.get("tel"), phone = newPhone();
		// The id extra selects the flow in ModifyPhone1: 1 for changing the phone, 2 for changing
		// the password.
		ModifyPhone1 m1 = Robolectric.buildActivity(ModifyPhone1.class, new Intent().putExtra("id", 1)).setup().get();
		// The current phone is shown with digits 4 to 7 masked, so 13910000001 shows as
		// 139****0001.
		assertEquals(old.substring(0, 3) + "****" + old.substring(7), ((TextView) m1.findViewById(R.id.phone)).getText().toString());
		// A code is first sent to and verified for the old phone, and only then does ModifyPhone2
		// open.
		m1.findViewById(R.id.send).performClick();
		typeCode(m1, old);
		ModifyPhone2 m2 = open(ModifyPhone2.class, click(m1, R.id.check));
		type(m2, R.id.phone, phone);
		m2.findViewById(R.id.send).performClick();
		typeCode(m2, phone);
		m2.findViewById(R.id.check).performClick();
		idleUntil(m2::isFinishing);
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		// u is the server's record, which the bind changes in place.
		assertEquals(phone, u.get("tel"));
		// The app also keeps the new number under mobile in its velrabex_save preferences.
		assertEquals(phone, m2.getSharedPreferences("velrabex_save", 0).getString("mobile", ""));
	}

	@Test
	public void thePasswordIsChangedAfterTheCodeAndTheUserStaysLoggedIn() {
		Map<String, Object> u = logInNewUser();
		ModifyPhone1 m1 = Robolectric.buildActivity(ModifyPhone1.class, new Intent().putExtra("id", 2)).setup().get();
		m1.findViewById(R.id.send).performClick();
		// Five digits fail the app's six-digit check before anything is sent.
		type(m1, R.id.code, "12345");
		m1.findViewById(R.id.check).performClick();
		assertEquals("请输入六位数字验证码", ShadowToast.getTextOfLatestToast());
		typeCode(m1, (String) u.get("tel"));
		ModifyPassword mp = open(ModifyPassword.class, click(m1, R.id.check));
		type(mp, R.id.password, "abcdef");
		mp.findViewById(R.id.check).performClick();
		idleUntil(mp::isFinishing);
		assertEquals("e80b5017098950fc58aad83c8c14978e", u.get("pwd"));
		// uid is still set, so changing the password does not log the user out.
		assertEquals(u.get("uid"), ((UILApplication) mp.getApplication()).uid);
	}
}
