/*
 * Drives the collection screen under Robolectric: one test recreates it and checks its frame holds
 * a single child, the other seeds the demo user's article marks on the in-process server, loads
 * the list, removes the mark and pulls to refresh. The waits check both the row count and that the
 * refresh progress has gone, and the marks are put back in a finally block because server.db
 * outlives the test.
 */
package com.velrabex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The collection screen (CollectFragment) as a recreation and a reload meet it. */
@RunWith(RobolectricTestRunner.class)
public class CollectTest extends AppTest {

	/**
	 * setup() takes the activity through create, start and resume; the index extra chooses which
	 * collection it shows, such as CollectFragment.ARTICLE.
	 */
	static ActivityController<CollectFragment> collect(int index) {
		Intent c = new Intent(RuntimeEnvironment.getApplication(), CollectFragment.class).putExtra("index", index);
		return Robolectric.buildActivity(CollectFragment.class, c).setup();
	}

	/**
	 * The header counts as closed whenever the pull-to-refresh progress is anything other than
	 * VISIBLE, so GONE and INVISIBLE both pass.
	 */
	static boolean headerClosed(CollectFragment f) {
		return f.findViewById(R.id.pull_to_refresh_progress).getVisibility() != View.VISIBLE;
	}

	@Test
	public void aRecreatedCollectionScreenShowsItsListOnce() {
		ActivityController<CollectFragment> c = collect(CollectFragment.ARTICLE);
		c.recreate();
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.frame)).getChildCount());
	}

	@Test
	public void aReloadWithNoArticleLeftEmptiesTheListAndClosesTheHeader() {
		LoginTest.logIn();
		// was is a copy taken before any change, so the finally block can restore the set exactly;
		// computeIfAbsent gives user 10001 an empty set if none existed.
		Set<String> marks = server.db.marks.computeIfAbsent("10001", k -> new HashSet<String>()), was = new HashSet<String>(marks);
		// Leaves exactly one article mark, so the first load shows one row and the reload after
		// its removal has none.
		marks.removeIf(m -> m.startsWith("collect:article:"));
		marks.add("collect:article:5");
		try {
			CollectFragment f = collect(CollectFragment.ARTICLE).get();
			ListView lv = (ListView) f.findViewById(R.id.list);
			idleUntil(() -> lv.getChildCount() > 0 && headerClosed(f));
			marks.remove("collect:article:5");
			PhotoTest.pull(f.findViewById(R.id.main_pull_refresh_view), 600);
			idleUntil(() -> lv.getChildCount() == 0 && headerClosed(f));
		} finally {
			marks.clear();
			marks.addAll(was);
		}
	}
}
