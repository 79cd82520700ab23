/*
 * Exercises the venue and lesson screens against the test server. It covers a venue's detail with
 * its timetable, call popup, embedded page and collect button, and the collection list that shows
 * collected venues and lessons. It also covers the lesson sort popup and an empty search, the map
 * tab's nearby venues, long-press search and release of broadcast receivers, and the city picker
 * with its recent and located cities. Tests that change rows in server.db restore them in finally
 * blocks so later tests see the original data. Activities started by a click are rebuilt from the
 * recorded intent through started, as Android would do.
 */
package com.velrabex;

import static com.velrabex.LessonTest.press;
import static com.velrabex.LessonTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.draratia.pkapp.baidumap.LocationOverlayDemo;
import com.draratia.pkapp.util.UILApplication;
import com.draratia.pkapp.view.citylist.CityList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class VenueTest extends AppTest {

	@Test
	public void venueDetailShowsItsTimetableChoosesANumberAndIsCollected() {
		// Logging in first is needed for the collect step further down, whose result is read back
		// from the collection list.
		LoginTest.logIn();
		ActivityController<VenueDetail> screen = Robolectric.buildActivity(VenueDetail.class, new Intent().putExtra("vid", "201")).setup();
		VenueDetail d = screen.get();
		final LinearLayout week = (LinearLayout) d.findViewById(R.id.time_parent);
		// More than seven children means the week row has been filled; its first child must carry
		// the first weekday's label.
		idleUntil(() -> week.getChildCount() > 7);
		assertEquals("莲心瑜伽(静安寺店)", text(d, R.id.left_name));
		// linearDot holds one dot per banner page, so 2 means the venue has two banner pages.
		assertEquals(2, ((LinearLayout) d.findViewById(R.id.linearDot)).getChildCount());
		assertEquals("周一", ((TextView) week.getChildAt(0).findViewById(R.id.week)).getText().toString());
		week.getChildAt(1).performClick();
		assertEquals(LessonDetail.class.getName(), started(d).getComponent().getClassName());

		d.findViewById(R.id.img_phone).performClick();
		LinearLayout numbers = (LinearLayout) popup().getContentView().findViewById(R.id.linear);
		assertEquals(2, numbers.getChildCount());
		// The second of the two numbers is tapped, and the dial intent must carry it as a tel:
		// URI.
		numbers.getChildAt(1).performClick();
		assertEquals("tel:021-62887767", started(d).getDataString());
		Map<String, Object> mobileOnly = server.db.find("venues", "vid", "203");
		// Blanking the landline of venue 203 leaves only its mobile number, so the phone icon must
		// dial it directly without the popup; put returns the old value so finally can restore it
		// even if an assertion fails.
		Object tel = mobileOnly.put("tel", "");
		try {
			VenueDetail m = LessonTest.open(VenueDetail.class, "vid", "203");
			idleUntil(() -> text(m, R.id.left_name).length() > 0);
			m.findViewById(R.id.img_phone).performClick();
			assertEquals("tel:13761234598", started(m).getDataString());
		} finally {
			mobileOnly.put("tel", tel);
		}

		// A key other than back is pressed before the page opens; only back is asserted to close
		// the page and bring the scroll view back.
		press(d, KeyEvent.KEYCODE_VOLUME_DOWN);
		d.findViewById(R.id.weizhan).performClick();
		assertEquals(View.GONE, d.findViewById(R.id.scrollView1).getVisibility());
		assertTrue(press(d, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, d.findViewById(R.id.scrollView1).getVisibility());
		// TaskTake is fed a no-card response directly, without the server, and rela1 must then be
		// hidden.
		d.new TaskTake().processData(LessonTest.noCard());
		assertEquals(View.GONE, d.findViewById(R.id.rela1).getVisibility());

		d.findViewById(R.id.re3).performClick();
		// The toast is the collect request's success message; waiting on it means the server has
		// stored the mark before the collection list is opened.
		idleUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		CollectList collections = Robolectric.buildActivity(CollectList.class).setup().get();
		collections.findViewById(R.id.rela4).performClick();
		// CollectFragment is built from the intent CollectList started when its venue row was
		// tapped.
		CollectFragment f = Robolectric.buildActivity(CollectFragment.class, started(collections)).setup().get();
		final ListView venues = (ListView) f.findViewById(R.id.listView1);
		idleUntil(() -> venues.getAdapter() != null && venues.getAdapter().getCount() == 1);
		assertEquals("莲心瑜伽(静安寺店)", ((TextView) row(venues, 0).findViewById(R.id.venue)).getText().toString());

		// the banner stops turning once the screen is gone
		ViewPager banner = (ViewPager) d.findViewById(R.id.contentPager);
		// Destroying the screen must cancel the banner's timed page turns; if a turn were still
		// scheduled within the next 11 s of looper time, the current item would change.
		screen.destroy();
		int at = banner.getCurrentItem();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(at, banner.getCurrentItem());
	}

	@Test
	public void collectedLessonsAreListedUnderTheirOwnRow() {
		LoginTest.logIn();
		LessonDetail d = LessonTest.open(LessonDetail.class, "courses_id", "1006");
		idleUntil(() -> text(d, R.id.site).length() > 0);
		d.findViewById(R.id.re3).performClick();
		// The wait is on the server's mark for user 10001 and lesson 1006, so the collection list
		// is opened only after the server has recorded it.
		idleUntil(() -> server.db.marked("10001", "collect:lesson:1006"));
		CollectList collections = Robolectric.buildActivity(CollectList.class).setup().get();
		collections.findViewById(R.id.relative1).performClick();
		CollectFragment f = Robolectric.buildActivity(CollectFragment.class, started(collections)).setup().get();
		final ListView lessons = (ListView) f.findViewById(R.id.list);
		idleUntil(() -> lessons.getAdapter() != null && lessons.getAdapter().getCount() > 0);
		boolean listed = false;
		// The lesson may share the list with others already collected, so every row is searched
		// instead of assuming its position.
		for (int i = 0; i < lessons.getAdapter().getCount(); i++)
			listed |= ((TextView) row(lessons, i).findViewById(R.id.course_name)).getText().toString().equals("阿斯汤加一级序列");
		assertTrue(listed);
	}

	/**
	 * Reads each row's distance text, strips the km suffix and parses the rest, so a label that is
	 * not a plain number after stripping throws NumberFormatException.
	 */
	static List<Double> distances(ListView lv) {
		List<Double> l = new ArrayList<Double>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			l.add(Double.parseDouble(((TextView) row(lv, i).findViewById(R.id.distance)).getText().toString().replace("km", "")));
		return l;
	}

	@Test
	public void theSortPopupOrdersTheLessonsByDistance() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.linear_lesson).performClick();
		idleUntil(() -> home.findViewById(R.id.text3) != null);
		home.findViewById(R.id.text3).performClick();
		// The lesson list lives in a fragment tagged SelectLesson that is added after the tab
		// click, hence the wait before looking it up.
		idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("SelectLesson") != null);
		final ListView lessons = (ListView) home.getSupportFragmentManager().findFragmentByTag("SelectLesson").getView().findViewById(R.id.list);
		idleUntil(() -> lessons.getAdapter() != null && lessons.getAdapter().getCount() > 2);
		// The order before sorting is kept so the test can wait for the list to change and then
		// compare it with the same values sorted ascending.
		List<Double> byDate = distances(lessons);
		home.findViewById(R.id.fun2).performClick();
		popup().getContentView().findViewById(R.id.distance).performClick();
		idleUntil(() -> !distances(lessons).equals(byDate));
		List<Double> sorted = new ArrayList<Double>(byDate);
		// Passing null sorts by the natural Double order, ascending.
		sorted.sort(null);
		assertEquals(sorted, distances(lessons));

		android.widget.EditText search = (android.widget.EditText) home.findViewById(R.id.search);
		search.setText("没有这种课");
		// Firing the IME search action directly runs the editor listener just as the keyboard's
		// search key would.
		search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		idleUntil(() -> ShadowToast.showedToast("亲，没有课程先找下馆吧"));
		// A search with no lessons must show the toast and switch back to the map fragment, which
		// is then no longer hidden.
		idleUntil(() -> !home.getSupportFragmentManager().findFragmentByTag("LocationOverlayDemo").isHidden());
	}

	@Test
	public void theMapAndLessonTabsLetGoOfTheirReceiversWhenRemoved() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.linear_lesson).performClick();
		idleUntil(() -> home.findViewById(R.id.text3) != null);
		home.findViewById(R.id.text3).performClick();
		final FragmentManager fm = home.getSupportFragmentManager();
		idleUntil(() -> fm.findFragmentByTag("SelectLesson") != null && fm.findFragmentByTag("LocationOverlayDemo") != null);
		// Both fragments are removed in one transaction, and executing it at once runs their
		// teardown synchronously before the receivers are checked.
		fm.beginTransaction().remove(fm.findFragmentByTag("SelectLesson")).remove(fm.findFragmentByTag("LocationOverlayDemo")).commit();
		fm.executePendingTransactions();
		// None of these broadcast actions may keep a registered receiver; the action is the
		// assertion message, so a failure names the one still registered.
		for (String action : new String[] { "com.velrabex.adapter_notify", "com.velrabex.refresh_map", "com.velrabex.map", "com.velrabex.map_change_city" })
			assertTrue(action, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action)).isEmpty());
	}

	@Test
	public void theMapShowsNearbyVenuesOpensOneAndSearchesAroundALongPress() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.linear_lesson).performClick();
		// The map fills asynchronously; children appearing on it means the venue markers have been
		// added.
		idleUntil(() -> home.findViewById(R.id.bmapView) != null && ((MapView) home.findViewById(R.id.bmapView)).getChildCount() > 0);
		final MapView map = (MapView) home.findViewById(R.id.bmapView);
		// The located city code is asserted before any city is picked, so this test starts from a
		// known city.
		assertEquals("289", ((UILApplication) home.getApplication()).city_code);
		int near = map.getChildCount();
		map.getChildAt(0).performClick();
		// Clicking a marker adds its info window as the map's last child, so it is read from the
		// end.
		View window = map.getChildAt(map.getChildCount() - 1);
		assertTrue(((TextView) window.findViewById(R.id.count)).getText().toString().startsWith("共有"));
		window.performClick();
		Intent venue = started(home);
		assertEquals(VenueDetail.class.getName(), venue.getComponent().getClassName());

		home.findViewById(R.id.fun2).performClick();
		final ListView list = (ListView) home.findViewById(R.id.listView1);
		idleUntil(() -> list.getVisibility() == View.VISIBLE);
		// The venue list opened by fun2 must hold as many venues as there were markers before the
		// info window was added.
		assertEquals(near, list.getAdapter().getCount());
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals(venue.getStringExtra("vid"), started(home).getStringExtra("vid"));

		home.findViewById(R.id.fun1).performClick();
		idleUntil(() -> list.getVisibility() == View.GONE);
		// Resetting toasts makes the wait below see only the toast produced by the long press.
		ShadowToast.reset();
		((LocationOverlayDemo) home.getSupportFragmentManager().findFragmentByTag("LocationOverlayDemo"))
				.onMapLongClick(new LatLng(30.26, 120.147));
		idleUntil(() -> "亲，在附近找到1个场馆".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("西湖瑜伽会馆", ((TextView) row(list, 0).findViewById(R.id.venue)).getText().toString());
		// button1 returns to the search around the located position, so the first row goes back to
		// the original venue.
		home.findViewById(R.id.button1).performClick();
		idleUntil(() -> "莲心瑜伽(静安寺店)".equals(((TextView) row(list, 0).findViewById(R.id.venue)).getText().toString()));
	}

	@Test
	public void aChosenCityIsRecordedAndSearchedAndTheLocatedOneIsOffered() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.linear_lesson).performClick();
		idleUntil(() -> home.findViewById(R.id.city) != null && home.findViewById(R.id.city).hasOnClickListeners());
		final TextView label = (TextView) home.findViewById(R.id.city);
		label.performClick();
		// The city label starts City for a result; the same intent is reused below to open the
		// picker twice more.
		Intent pick = started(home);
		City city = Robolectric.buildActivity(City.class, pick).setup().get();
		final ListView cities = (ListView) city.findViewById(R.id.city_list);
		idleUntil(() -> cities.getAdapter() != null && cities.getAdapter().getCount() > 10);
		assertEquals("上海市", text(city, R.id.location_city));
		View letters = city.findViewById(R.id.cityLetterListView);
		idleUntil(() -> letters.getHeight() > 0);
		// The touch lands at 18.5 twenty-sixths of the letter strip's height, the middle of band
		// 18 counting from 0; the list must then jump so its first visible row is the city
		// asserted next.
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, letters.getHeight() * 18.5f / 26, 0));
		// Waiting until no layout is pending makes sure the jump has been laid out before the
		// first child is read.
		idleUntil(() -> !cities.isLayoutRequested());
		assertEquals("上海", text(cities.getChildAt(0), R.id.name));
		((TextView) city.findViewById(R.id.search)).setText("杭");
		// A filter is typed and position 1 of the filtered list is clicked; the label wait below
		// confirms which city that was.
		cities.performItemClick(null, 1, 0);
		assertTrue(city.isFinishing());
		idleUntil(() -> "杭州".equals(label.getText().toString()));
		// The application-wide city_code must follow the pick, not only the label.
		assertEquals("179", ((UILApplication) home.getApplication()).city_code);

		City again = Robolectric.buildActivity(City.class, pick).setup().get();
		android.widget.GridView most = (android.widget.GridView) again.findViewById(R.id.gridView1);
		// The recent-cities grid shows the latest pick first.
		assertEquals("杭州", ((TextView) most.getAdapter().getView(0, null, most).findViewById(R.id.city)).getText().toString());
		again.findViewById(R.id.location_city).performClick();
		assertTrue(again.isFinishing());
		// Choosing the located city sets the code back to its first value.
		assertEquals("289", ((UILApplication) home.getApplication()).city_code);
		ActivityController<City> third = Robolectric.buildActivity(City.class, pick).setup();
		// Two entries after picking two cities show that the recent list keeps both.
		assertEquals(2, ((android.widget.GridView) third.get().findViewById(R.id.gridView1)).getAdapter().getCount());

		// each city picker takes its letter overlay window away when it goes
		int shown = overlays(third.get());
		// City and CityList each add one letter overlay; the counts before and after each destroy
		// show that each removes its own window.
		third.destroy();
		assertEquals(shown - 1, overlays(home));
		ActivityController<CityList> profile = Robolectric.buildActivity(CityList.class).setup();
		assertEquals(shown, overlays(home));
		profile.destroy();
		assertEquals(shown - 1, overlays(home));
	}

	/** The letter overlays: windows whose root is a bare TextView. */
	static int overlays(Activity a) {
		int n = 0;
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews())
			n += v instanceof TextView ? 1 : 0;
		return n;
	}
}
