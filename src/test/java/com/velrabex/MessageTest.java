/*
 * Drives the message list and dialogue screens and the invitation screens, most of them reached
 * from the settings tab of Home as a logged-in user. Server data (read markers, invited users,
 * exchange records) is changed under the server.db lock and undone afterwards, and the After hook
 * clears read state and Home.isPush so the next test sees the unread dot again.
 */
package com.velrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Messages (MessageList, Dialogue) and invitations (Invite, InviteShare, InviteResult, InviteList). */
@RunWith(RobolectricTestRunner.class)
public class MessageTest extends AppTest {

	/**
	 * Runs after every test; without it, a thread read here would hide the unread dot in the next
	 * test.
	 */
	@After
	public void unread() {
		// The db is locked while it is changed, as every edit to it in this class is.
		synchronized (server.db) {
			server.db.feedbackRead.clear();
		}
		Home.isPush = false;
	}

	/** Logs in, opens the settings tab of Home and taps the row; returns what it started. */
	private static Intent fromSetting(int row) {
		LoginTest.logIn();
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// The dot appears once the user's data has loaded; only then is the settings tab opened.
		idleUntil(() -> home.findViewById(R.id.red_cicle).getVisibility() == View.VISIBLE);
		home.findViewById(R.id.linear_indc).performClick();
		idleUntil(() -> home.findViewById(row) != null);
		home.findViewById(row).performClick();
		// Returns the intent the row started, for open(...) to launch.
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void messageListShowsTheThreadsWithTheUnreadDotAndOpensTheDialogue() {
		MessageList ml = open(MessageList.class, fromSetting(R.id.rela_message));
		ListView lv = (ListView) ml.findViewById(R.id.listView1);
		idleUntil(() -> lv.getAdapter() != null);
		View r = row(lv, 0);
		assertEquals("小瑜客服", text(r, R.id.title));
		assertTrue(text(r, R.id.content).startsWith("您好"));
		assertEquals(View.VISIBLE, r.findViewById(R.id.red_cicle).getVisibility());

		// Clicking a row must hide its dot at once and start Dialogue with the thread's id and
		// name.
		lv.performItemClick(r, 0, 0);
		assertEquals(View.INVISIBLE, r.findViewById(R.id.red_cicle).getVisibility());
		Intent t = shadowOf(ml).getNextStartedActivity();
		assertEquals(Dialogue.class.getName(), t.getComponent().getClassName());
		assertEquals("1", t.getStringExtra("id"));
		assertEquals("小瑜客服", t.getStringExtra("name"));
	}

	@Test
	public void aPushOpensTheDialogueWhichShowsTheThreadAndSendsOnlyARealMessage() {
		LoginTest.logIn();
		Intent push = new Intent(RuntimeEnvironment.getApplication(), Home.class)
				.putExtra("msg", "{\"page\":\"dialogue\",\"id\":\"1\",\"name\":\"小瑜客服\"}");
		// A push delivered through the msg extra makes Home start the dialogue directly.
		Home home = Robolectric.buildActivity(Home.class, push).setup().get();
		Dialogue d = open(Dialogue.class, shadowOf(home).getNextStartedActivity());
		assertEquals("小瑜客服", text(d, R.id.name));
		ListView lv = (ListView) d.findViewById(R.id.listView1);
		idleUntil(() -> lv.getAdapter() != null);
		final int n = lv.getAdapter().getCount();
		assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.server).getVisibility());
		assertTrue(text(row(lv, 0), R.id.server_content).startsWith("您好"));

		// Sending with an empty box must neither toast nor add a row; 500 ms of looper time lets
		// any reply land before checking.
		d.findViewById(R.id.send).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(n, lv.getAdapter().getCount());

		EditText et = (EditText) d.findViewById(R.id.editText1);
		et.setText("周六上午还有空位吗？");
		d.findViewById(R.id.send).performClick();
		// A real message adds exactly one row at index n, shown on the client side, and clears the
		// box.
		idleUntil(() -> lv.getAdapter().getCount() == n + 1);
		View last = row(lv, n);
		assertEquals(View.VISIBLE, last.findViewById(R.id.client).getVisibility());
		assertEquals("周六上午还有空位吗？", text(last, R.id.client_content));
		assertEquals("", et.getText().toString());
	}

	/** Invites counted for the demo user by the server, after adding more. */
	private static int invited(int more) {
		synchronized (server.db) {
			for (int i = 0; i < more; i++)
				server.db.addUser(new java.util.LinkedHashMap<String, Object>(Map.of("tel", "1370000000" + i, "inviter", "10001")));
			// The count starts at 23 and adds one for each stored user invited by 10001; the
			// invite screen must show the same number.
			int n = 23;
			for (Map<String, Object> u : server.db.users.values())
				n += "10001".equals(u.get("inviter")) ? 1 : 0;
			return n;
		}
	}

	private static Invite invite() {
		Invite inv = open(Invite.class, fromSetting(R.id.rela_invite));
		// The code arrives from the server, so the screen is ready once its text is not empty.
		idleUntil(() -> text(inv, R.id.inviteCode).length() > 0);
		return inv;
	}

	@Test
	public void inviteShowsTheCodeAndCountAndSharesTheInviteText() {
		Invite inv = invite();
		assertEquals("YJ8K2M", text(inv, R.id.inviteCode));
		assertEquals("已邀请" + invited(0) + "人", text(inv, R.id.inviteResult));

		inv.findViewById(R.id.relaCode).performClick();
		InviteShare share = open(InviteShare.class, shadowOf(inv).getNextStartedActivity());
		String words = text(share, R.id.text);
		// The share text carries the code in brackets, and Share must receive that same text as
		// message.
		assertTrue(words.contains("【YJ8K2M】"));
		share.findViewById(R.id.re3).performClick();
		Intent sheet = shadowOf(share).getNextStartedActivity();
		assertEquals(Share.class.getName(), sheet.getComponent().getClassName());
		assertEquals(words, sheet.getStringExtra("message"));
	}

	@Test
	public void inviteResultExchangesEachFullTenInvitesForCredit() {
		// With ten more invites the exchange is offered; confirming through the popup must toast,
		// switch the button to the invite-more text and disable it.
		invited(10);
		Invite inv = invite();
		inv.findViewById(R.id.relaResult).performClick();
		InviteResult res = open(InviteResult.class, shadowOf(inv).getNextStartedActivity());
		TextView exchange = (TextView) res.findViewById(R.id.exchange);
		assertTrue(exchange.getText().toString().startsWith("立即兑换"));

		exchange.performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.send).performClick();
		idleUntil(() -> exchange.getText().toString().startsWith("再邀请"));
		assertEquals("您的话费将在3个工作日内到账!", ShadowToast.getTextOfLatestToast());
		assertFalse(exchange.isEnabled());
	}

	@Test
	public void inviteResultOpenedBeforeTheCountArrivedEnablesTheExchangeWithTheServersCount() {
		// The result screen is opened directly, without a count from Invite, so it must fetch the
		// count itself before it enables exchange.
		invited(10);
		LoginTest.logIn();
		InviteResult res = Robolectric.buildActivity(InviteResult.class).setup().get();
		TextView exchange = (TextView) res.findViewById(R.id.exchange);
		idleUntil(() -> exchange.isEnabled());
		assertTrue(exchange.getText().toString().startsWith("立即兑换"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void inviteListShowsTheExchangesTwentyAPage() {
		Invite inv = invite();
		List<Map<String, Object>> l = (List<Map<String, Object>>) server.db.userBy("uid", "10001").get("encash");
		final int was = l.size();
		synchronized (server.db) {
			// Pads the exchange records to 25 so they span two pages; was lets finally remove only
			// the padding.
			while (l.size() < 25)
				l.add(Map.of("cash", 10, "state", "3", "create_time", "2026-09-01 10:00"));
		}
		try {
			inv.findViewById(R.id.relaCount).performClick();
			InviteList il = open(InviteList.class, shadowOf(inv).getNextStartedActivity());
			ListView lv = (ListView) il.findViewById(R.id.list);
			idleUntil(() -> lv.getAdapter() != null);
			// The first page holds 20 rows; the padded records have state 3, which row 19 must
			// show as exchanged, and a footer refresh loads the remaining 5.
			assertEquals(20, lv.getAdapter().getCount());
			assertEquals("已兑换", text(row(lv, 19), R.id.status));

			((com.velrabex.view.PullToRefreshView) il.findViewById(R.id.main_pull_refresh_view)).footerRefreshing();
			idleUntil(() -> lv.getAdapter().getCount() == 25);
		} finally {
			synchronized (server.db) {
				l.subList(was, l.size()).clear();
			}
		}
	}
}
