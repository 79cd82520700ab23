/*
 * Drives the lesson and venue screens, the experience-card list (Exp) and the weekly timetable
 * against the in-process server, with the demo user logged in. Small helpers start an activity
 * with one string extra, take the next started intent, press keys and tap views. The card test
 * covers a whole sequence: take a card, cancel it, take another at a venue, then check the Exp
 * list, including a cancelled row reusing an active row's view and a reload that brings no card.
 * noCard() builds the empty reply passed straight to a task's processData, so the no-card path
 * runs without the server.
 */
package com.velrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LessonTest extends AppTest {

	/**
	 * setup() takes the activity to resumed; the intent carries only the one extra.
	 */
	static <T extends Activity> T open(Class<T> c, String key, String value) {
		return Robolectric.buildActivity(c, new Intent().putExtra(key, value)).setup().get();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so a second call gives the next one,
	 * or null.
	 */
	static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Presses and lets go of a key; the screen must stay open. Tells whether the press was handled. */
	static boolean press(Activity a, int key) {
		// Only the down event's result is returned; the up event completes the press so the key is
		// not left held.
		boolean handled = a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		assertFalse(a.isFinishing());
		return handled;
	}

	static void tap(View v) {
		long t = android.os.SystemClock.uptimeMillis();
		// Down and up share one time and the point (10,10), so the view sees a tap without
		// movement.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** A reply whose res holds no card. */
	static java.util.HashMap<String, Object> noCard() {
		// An empty JSONObject under res is the shape the tasks read as having no card.
		java.util.HashMap<String, Object> reply = new java.util.HashMap<String, Object>();
		reply.put("res", new org.json.JSONObject());
		return reply;
	}

	@Test
	public void lessonDetailShowsTheLessonDialsCollectsAndOpensItsVenue() {
		LoginTest.logIn();
		LessonDetail d = open(LessonDetail.class, "courses_id", "1001");
		idleUntil(() -> text(d, R.id.left_name).equals("哈他瑜伽基础"));
		assertEquals("悠然瑜伽(国贸店)", text(d, R.id.site));
		assertEquals("林悦", text(d, R.id.coach));
		assertEquals("周一", text(d, R.id.weekday));
		// A volume key must be passed along without closing the screen; press asserts that it
		// stays open.
		press(d, KeyEvent.KEYCODE_VOLUME_DOWN);

		d.findViewById(R.id.img_phone).performClick();
		assertEquals("tel:010-65051234", started(d).getDataString());

		d.findViewById(R.id.re3).performClick();
		idleUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// The collect is checked against the server's marks, not only through the toast.
		assertTrue(server.db.marked("10001", "collect:lesson:1001"));

		// Opening the coach page puts the web view in the frame's second slot; back must put the
		// scroll view back there rather than leave the screen.
		d.findViewById(R.id.img_click).performClick();
		android.widget.FrameLayout frame = (android.widget.FrameLayout) d.findViewById(R.id.frameLayout);
		android.webkit.WebView web = (android.webkit.WebView) d.findViewById(R.id.webview);
		assertEquals(web, frame.getChildAt(1));
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/coach/1"));
		assertTrue(press(d, KeyEvent.KEYCODE_BACK));
		assertEquals(d.findViewById(R.id.scrollView1), frame.getChildAt(1));
		assertEquals("哈他瑜伽基础", text(d, R.id.left_name));

		d.findViewById(R.id.re2).performClick();
		assertEquals(Share.class.getName(), started(d).getComponent().getClassName());
		d.findViewById(R.id.start_venue).performClick();
		Intent venue = started(d);
		assertEquals(VenueDetail.class.getName(), venue.getComponent().getClassName());
		assertEquals("101", venue.getStringExtra("vid"));
	}

	@Test
	public void theCardIsTakenCancelledAndListedUnderExp() {
		LoginTest.logIn();
		LessonDetail d = open(LessonDetail.class, "courses_id", "1002");
		final Button take = (Button) d.findViewById(R.id.take);
		idleUntil(() -> take.getText().toString().equals("领取体验卡"));
		take.performClick();
		// The popup's send button confirms taking the card; the card panel then shows its expiry
		// and venue.
		popup().getContentView().findViewById(R.id.send).performClick();
		idleUntil(() -> d.findViewById(R.id.rela).getVisibility() == View.VISIBLE);
		assertTrue(text(d, R.id.card_date).startsWith("有效期至"));
		assertEquals("悠然瑜伽(国贸店)", text(d, R.id.venue));

		d.findViewById(R.id.img).performClick();
		idleUntil(() -> text(d, R.id.card_date).equals("已取消"));

		VenueDetail v = open(VenueDetail.class, "vid", "102");
		idleUntil(() -> ((Button) v.findViewById(R.id.take)).getText().toString().equals("领取体验卡"));
		v.findViewById(R.id.take).performClick();
		popup().getContentView().findViewById(R.id.send).performClick();
		idleUntil(() -> text(v, R.id.venue).equals("梵音瑜伽(三里屯店)"));

		Exp exp = Robolectric.buildActivity(Exp.class).setup().get();
		final ListView cards = (ListView) exp.findViewById(R.id.list);
		idleUntil(() -> cards.getAdapter() != null && cards.getAdapter().getCount() == 2);
		assertEquals("已取消", ((TextView) cards.getAdapter().getView(0, null, cards).findViewById(R.id.card_date)).getText().toString());
		// an active card's row, reused for the cancelled card, neither shares nor swipes
		shadowOf(exp).clearNextStartedActivities();
		// Row 1's view, an active card, is passed as convertView for row 0, so the adapter must
		// drop the reused view's share and swipe behaviour for the cancelled card.
		tap(cards.getAdapter().getView(0, cards.getAdapter().getView(1, null, cards), cards));
		assertNull(started(exp));
		View row = cards.getAdapter().getView(1, null, cards);
		tap(row);
		assertEquals(Share.class.getName(), started(exp).getComponent().getClassName());
		// A card can also be cancelled from its row in the list; the date text then changes in
		// place.
		row.findViewById(R.id.img).performClick();
		final TextView date = (TextView) row.findViewById(R.id.card_date);
		idleUntil(() -> date.getText().toString().equals("已取消"));

		// a pull-down empties the list at once; a reload that brings no card leaves it empty
		exp.onHeaderRefresh(null);
		// The count drops to zero at once, before any reply comes back.
		assertEquals(0, cards.getCount());
		idleUntil(() -> cards.getCount() == 2);
		// A fresh TaskExp fed the no-card reply must leave the list empty instead of keeping the
		// old rows.
		exp.new TaskExp().processData(noCard());
		assertEquals(0, cards.getCount());
	}

	@Test
	public void contactingTheVenueDisablesTheButtonAndFillsTheWeekTimetable() {
		LoginTest.logIn();
		LessonDetail d = open(LessonDetail.class, "courses_id", "1011");
		final Button take = (Button) d.findViewById(R.id.take);
		idleUntil(() -> text(d, R.id.site).length() > 0);
		take.performClick();
		// Lesson 1011 has no card to take, so the button contacts the venue and then stays
		// disabled.
		idleUntil(() -> !take.isEnabled());
		assertEquals("已联系场馆", take.getText().toString());
		assertTrue(text(d, R.id.message).startsWith("已通知静心瑜伽馆"));
		// A no-card reply to TaskTake must keep the card panel hidden.
		d.new TaskTake().processData(noCard());
		assertEquals(View.GONE, d.findViewById(R.id.rela).getVisibility());

		WeekLesson week = Robolectric.buildActivity(WeekLesson.class).setup().get();
		// The contacted lesson must show up in the week timetable as text somewhere in the
		// window's view tree.
		idleUntil(() -> findText(week.getWindow().getDecorView(), "肩颈理疗瑜伽  陈思远"));
	}

	/**
	 * Walks the whole view tree; found is OR-ed over every child, so one match anywhere returns
	 * true.
	 */
	static boolean findText(View v, String s) {
		boolean found = v instanceof TextView && ((TextView) v).getText().toString().equals(s);
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
			found |= findText(((android.view.ViewGroup) v).getChildAt(i), s);
		return found;
	}
}
