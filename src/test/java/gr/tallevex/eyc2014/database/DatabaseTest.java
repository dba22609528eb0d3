/*
 * Tests of the SQLite store and the background paths that fill it: the first-run download from
 * Home, the failure popup, DownloadService's update and notification, the repeating alarm, and
 * queries by category and bookmark. The database starts empty in each test, and firstRun is left
 * unset, so Home performs a first run unless a test sets the flag.
 */
package gr.tallevex.eyc2014.database;

import static gr.tallevex.eyc2014.TestSupport.waitFor;
import static gr.tallevex.eyc2014.TestSupport.waitForPopup;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import gr.tallevex.eyc2014.TestSupport;
import gr.tallevex.eyc2014.home.Home;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putBoolean("showHome", true).commit();
		TestSupport.startContentServer();
	}

	/**
	 * Builds a row with fixed dates: start 2014-05-20 and an all-zero end. It carries English and
	 * Greek text derived from the id, and space-separated category and image ids.
	 */
	private static Database.Entry entry(int id, String categories, String images) {
		return new Database.Entry(id, 0, null, "2014-05-20", "0000-00-00", "title " + id, "τίτλος " + id,
				"descr " + id, "περιγραφή " + id, categories, images);
	}

	/**
	 * Ids in the order Database returns them; the assertions depend on that order. A null category
	 * means all categories.
	 */
	private ArrayList<String> ids(String category, boolean bookmarksOnly) {
		ArrayList<String> ids = new ArrayList<String>();
		for (Article a : Database.getArticles(app, category, bookmarksOnly))
			ids.add(a.getId());
		return ids;
	}

	@Test
	public void firstRunFillsTheDatabaseFromTheServer() throws Exception {
		// The first run shows a ProgressDialog, downloads every product, then sets firstRun to
		// false.
		Robolectric.buildActivity(Home.class).setup();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		waitFor(() -> !prefs.getBoolean("firstRun", true));
		assertEquals(Arrays.asList("103", "102", "101"), ids("6", false));
		assertEquals(Arrays.asList("106", "105", "10"), ids("9", false));
		assertEquals("Street art festival", Database.getArticles(app, "9", false).get(2).getTitle());
		// Index 2 is the last row of category 6, article 101.
		Article first = Database.getArticles(app, "6", false).get(2);
		assertEquals(150, first.getThumbnail().getWidth());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void firstRunWithTheServerUnreachableOffersRetryAndExit() throws Exception {
		String port = System.getProperty("http.proxyPort");
		// Binds a free port and closes it at once, so the proxy port points where nothing listens.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		Home home;
		AlertDialog popup;
		try {
			home = Robolectric.buildActivity(Home.class).setup().get();
			popup = waitForPopup();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals("Exit", popup.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// The failed run leaves firstRun unset, so the next start tries the download again.
		assertFalse(prefs.contains("firstRun"));
		// Retry, with the port restored, connects. Home then finishes and starts itself again.
		popup.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Connected", ShadowToast.getTextOfLatestToast());
		assertTrue(home.isFinishing());
		assertEquals(Home.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	private DownloadService runService() throws Exception {
		// Creates the service and sends one start command (flags 0, startId 1), then waits for the
		// service to stop itself.
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
		service.startCommand(0, 1);
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		return service.get();
	}

	@Test
	public void backgroundUpdateDownloadsOnlyNewArticlesAndNotifies() throws Exception {
		// Article 101 is stored in advance with different text. The server's six products then
		// give 6 rows, not 7, and 101 keeps "title 101", so stored ids are not downloaded again.
		Database.insertArticles(app, new Database.Entry[] {entry(101, "2 6", "")});
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		runService();
		assertEquals(6, ids(null, false).size());
		assertEquals("title 101", Database.getArticles(app, "6", false).get(2).getTitle());
		Notification updated = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("New content", shadowOf(updated).getContentTitle().toString());
		// The notification's tap opens Home.
		assertEquals(Home.class.getName(),
				shadowOf(updated.contentIntent).getSavedIntent().getComponent().getClassName());

		// A second run finds nothing new and posts no notification.
		notifications.cancelAll();
		runService();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void backgroundUpdateOfflineDoesNothing() throws Exception {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		runService();
		assertTrue(ids(null, false).isEmpty());
		assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
	}

	private void assertDownloadAlarm() {
		ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarm.getIntervalMs());
		Intent started = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void homeAndBootScheduleTheUpdate() {
		prefs.edit().putBoolean("firstRun", false).commit();
		Robolectric.buildActivity(Home.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertDownloadAlarm();
		assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());

		// The boot broadcast reaches Rescheduler, which sets the same twelve-hour alarm again.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertDownloadAlarm();
	}

	@Test
	public void categoriesBookmarksAndNewIds() {
		// Category lists are matched by whole id. Category 1 finds nothing, even though article 1
		// is in category 13.
		Database.insertArticles(app, new Database.Entry[] {entry(1, "2 13", "201 202"), entry(2, "3 27", "")});
		assertEquals(Arrays.asList("1"), ids("13", false));
		assertEquals(Arrays.asList("2"), ids("3", false));
		assertTrue(ids("1", false).isEmpty());

		assertTrue(Database.insertBookmark(app, "2"));
		assertEquals(Arrays.asList("2"), ids(null, true));
		// The bookmark filter and the category filter combine: article 2 is bookmarked but is not
		// in category 13.
		assertTrue(ids("13", true).isEmpty());
		// An id that is not stored cannot be bookmarked, and the user sees a toast.
		assertFalse(Database.insertBookmark(app, "99"));
		assertEquals("The bookmark could not be changed", ShadowToast.getTextOfLatestToast());
		assertFalse(Database.deleteBookmark(app, "99"));
		assertTrue(Database.deleteBookmark(app, "2"));
		assertTrue(ids(null, true).isEmpty());

		// Returns the ids that are not stored, in input order, each only once. From 1, 3, 2, 3, 5,
		// with 1 and 2 stored, it gives 3 and 5.
		assertEquals(Arrays.asList("3", "5"), Database.checkForNewContent(app, new String[] {"1", "3", "2", "3", "5"}));

		Article article = Database.getArticles(app, "13", false).get(0);
		// Dates are turned from yyyy-MM-dd into dd/MM/yyyy digit by digit, so the all-zero end
		// date becomes 00/00/0000.
		assertEquals("20/05/2014", article.getDate_start());
		assertEquals("00/00/0000", article.getDate_end());
		// The image string is split on spaces. An empty string gives an empty list, not one empty
		// id.
		assertEquals(Arrays.asList("201", "202"), article.getImages());
		assertTrue(Database.getArticles(app, "3", false).get(0).getImages().isEmpty());
	}
}
