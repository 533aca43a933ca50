/*
 * Drives the records screens against a RankServerDouble. A saved table file feeds the first tab,
 * while the second tab and the top list fetch JSON ranks over HTTP. Each test gets a fresh server
 * that answers RANKS with status 200. A test changes the status, the body or the open latch before
 * the fetch it wants to shape, then reads the list back through rows, which flattens each row to
 * its visible texts.
 */
package com.pelledex.throwdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
	/**
	 * Ann's height arrives as a JSON string and Bob's as a number, and the tests expect both
	 * formatted to two decimals: "5.50m" and "2.45m".
	 */
	static final String RANKS = "[{\"name\":\"Ann\",\"height\":\"5.5\"},{\"name\":\"Bob\",\"height\":2.45}]";

	RankServerDouble server;

	@Before
	public void startServer() throws Exception {
		// The constructor points the http proxy properties at the double, so stopServer must run
		// to clear them before the next test.
		server = new RankServerDouble();
		server.body = RANKS;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The texts each row of the list shows. */
	static List<String> rows(ListView list) {
		// Idles the main looper first so rows the adapter posts are laid out before the children
		// are read; getChildCount counts only the laid-out rows, not the adapter's full count.
		Phone.idle(0);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(Phone.texts(list.getChildAt(i)));
		}
		return rows;
	}

	/** With the server held back, the list shows the loading row alone; then the server answers. */
	void assertLoading(Activity activity, ListView list) throws Exception {
		// The caller's closed latch holds the request inside the server's handler, so only the
		// loading row can show at this point.
		assertEquals(Arrays.asList(activity.getString(R.string.loading)), rows(list));
		server.open.countDown();
		// Waits for the fetch task on AsyncTask's serial executor and delivers its result to the
		// list.
		Phone.finishTasks();
	}

	/** The fetch that the list starts fails, and the list shows the error row alone. */
	static void assertFailed(Activity activity, ListView list) throws Exception {
		// This first pass idles the looper once before finishTasks waits for the fetch.
		rows(list);
		Phone.finishTasks();
		// The error row's message and its retry button text, joined by the "|" that Phone.texts
		// puts between a row's texts.
		String error = activity.getString(R.string.network_error) + "|" + activity.getString(R.string.try_again);
		assertEquals(Arrays.asList(error), rows(list));
	}

	static void clickRetry(ListView list, int row) {
		// The same button id serves the error row's retry and, in the recent list, the last row
		// that opens the top list.
		list.getChildAt(row).findViewById(R.id.btn_retry).performClick();
	}

	@Test
	public void theFirstTabShowsTheSavedTable() throws Exception {
		Record[] table = new Record[10];
		// Every slot starts as one shared empty Record, which the screen is expected to show as
		// "-" and 0; slot 0 is then replaced.
		Arrays.fill(table, new Record(null, 0));
		table[0] = new Record("Ann", 2.45f);
		// Written to the app's private record_data file before launch, so the screen can read it
		// during setup.
		ObjectOutputStream out = new ObjectOutputStream(
				RuntimeEnvironment.getApplication().openFileOutput("record_data", 0));
		out.writeObject(table);
		out.close();

		RecordActivity activity = Phone.launch(RecordActivity.class).get();
		List<String> rows = rows(activity.listView);
		assertEquals("1.Ann|2.45m", rows.get(0));
		assertEquals("2.-|0", rows.get(1));
		// The adapter holds all ten slots, even though only the visible rows were read.
		assertEquals(10, activity.listView.getAdapter().getCount());
	}

	@Test
	public void theSecondTabListsRecentRecordsAndOpensTheTopList() throws Exception {
		RecordActivity activity = Phone.launch(RecordActivity.class).get();
		// Set after launch and before the click, so only the tab's fetch is held back.
		server.open = new CountDownLatch(1);
		activity.btnSort2.performClick();
		assertLoading(activity, activity.listView);
		assertEquals(Arrays.asList("1.Ann|5.50m", "2.Bob|2.45m", activity.getString(R.string.more_records)),
				rows(activity.listView));
		assertEquals(Arrays.asList("GET http://rank-server.example/rank.php?page=0&type=recent&country=US"),
				server.requests);

		// Row 2 is the more-records row; its button starts MoreRecordActivity instead of fetching
		// again.
		clickRetry(activity.listView, 2);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MoreRecordActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void anEmptyRecentListEndsTheLoadingRow() throws Exception {
		server.body = "[]";
		RecordActivity activity = Phone.launch(RecordActivity.class).get();
		activity.btnSort2.performClick();
		rows(activity.listView);
		Phone.finishTasks();
		// An empty array leaves only the more-records row, with no loading row left behind.
		assertEquals(Arrays.asList(activity.getString(R.string.more_records)), rows(activity.listView));
	}

	@Test
	public void aFailedFetchOfRecentRecordsCanBeRetried() throws Exception {
		server.status = 500;
		RecordActivity activity = Phone.launch(RecordActivity.class).get();
		activity.btnSort2.performClick();
		assertFailed(activity, activity.listView);

		server.status = 200;
		clickRetry(activity.listView, 0);
		// The retry sends a second request. With status 200 the list then holds two ranks plus the
		// more-records row, three rows in all.
		Phone.finishTasks();
		assertEquals(3, rows(activity.listView).size());
		assertEquals(2, server.requests.size());
	}

	@Test
	public void theTopListShowsTopRecordsAfterARetry() throws Exception {
		server.status = 500;
		MoreRecordActivity activity = Phone.launch(MoreRecordActivity.class).get();
		// The top list is expected to be finishing right after launch, yet its fetch still runs
		// and the list stays usable.
		assertTrue(activity.isFinishing());
		assertFailed(activity, activity.listView);

		server.status = 200;
		server.open = new CountDownLatch(1);
		clickRetry(activity.listView, 0);
		assertLoading(activity, activity.listView);
		assertEquals(Arrays.asList("1.Ann|5.50m", "2.Bob|2.45m"), rows(activity.listView));
		// Index 1 because the failed first fetch was recorded too; this request asks for type=top
		// rather than recent.
		assertEquals("GET http://rank-server.example/rank.php?page=0&type=top&country=US", server.requests.get(1));
	}
}
