/*
 * End-to-end tests of browsing stored content. They go from Home through the topic grid and
 * article lists into ArticleView, its images, calendar export and bookmarks, against the local
 * content server. Each test starts from a database filled by TestSupport.loadContent.
 */
package gr.tallevex.eyc2014.content;

import static gr.tallevex.eyc2014.TestSupport.waitFor;
import static gr.tallevex.eyc2014.TestSupport.waitForPopup;
import static gr.tallevex.eyc2014.TestSupport.next;
import static gr.tallevex.eyc2014.TestSupport.overlay;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import gr.tallevex.eyc2014.R;
import gr.tallevex.eyc2014.TestSupport;
import gr.tallevex.eyc2014.database.Article;
import gr.tallevex.eyc2014.home.Home;
import gr.tallevex.eyc2014.utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {

	private Application app;
	/**
	 * Intent of the ArticleView most recently opened by open(). The bookmark test hands it back to
	 * the list together with a result code.
	 */
	private Intent opened;

	/**
	 * Setting the three show flags to true keeps the walkthrough overlays away. HomeTest shows
	 * that the help item clears them to bring the overlays back.
	 */
	@Before
	public void content() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.loadContent(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("showHome", true).putBoolean("showGrid", true).putBoolean("showArticle", true).commit();
	}

	/**
	 * News goes straight to its list. Any other button goes through the topic grid and its
	 * all-topics tile.
	 */
	private ArticleListView list(int button) {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(button).performClick();
		if (button == R.id.bnews)
			return next(home, ArticleListView.class);
		TopicGridView grid = next(home, TopicGridView.class);
		grid.findViewById(R.id.llall).performClick();
		return next(grid, ArticleListView.class);
	}

	/**
	 * Finds a row by exact title and fails the test when no row matches.
	 */
	private static int row(ListView list, String title) {
		for (int i = 0; i < list.getCount(); i++)
			if (((Article) list.getItemAtPosition(i)).getTitle().equals(title))
				return i;
		throw new AssertionError("no row " + title);
	}

	/** Taps the row, waits for the product document, and opens ArticleView as the list does. */
	private ArticleView open(ArticleListView activity, String title) throws Exception {
		// Drops earlier starts, so the wait below only sees the start caused by this tap.
		clearStarts(activity);
		ListView list = (ListView) activity.findViewById(R.id.list);
		int pos = row(list, title);
		list.performItemClick(list.getChildAt(pos), pos, pos);
		// A dialog is already showing while the product is fetched in the background.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Peek does not consume the start, so the next line can still take it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		opened = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Clears the second record of the same start, so later next() calls do not pick it up.
		clearStarts(activity);
		return Robolectric.buildActivity(ArticleView.class, opened).setup().get();
	}

	/** Robolectric records every start twice, once for results too, over all activities. */
	private static void clearStarts(Activity activity) {
		while (shadowOf(activity).getNextStartedActivity() != null);
		while (shadowOf(activity).getNextStartedActivityForResult() != null);
	}

	@Test
	public void newsListShowsEachStoredNewsArticle() {
		ArticleListView news = list(R.id.bnews);
		assertEquals("News", news.getTitle().toString());
		ListView list = (ListView) news.findViewById(R.id.list);
		assertEquals(3, list.getCount());
		// Passing a null convertView makes the adapter inflate a fresh row, which tests the
		// inflate path rather than a recycled one.
		View row = list.getAdapter().getView(row(list, "Youth Capital opens"), null, list);
		assertEquals("The year of youth begins with a concert.", ((TextView) row.findViewById(R.id.tvitemdescr)).getText().toString());
		Bitmap thumb = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.ivthumb)).getDrawable()).getBitmap();
		assertEquals(150, thumb.getWidth());
	}

	@Test
	public void topicTilesOpenTheirListsAndExplainThemselves() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.bevents).performClick();
		TopicGridView grid = next(home, TopicGridView.class);
		grid.findViewById(R.id.ll27).performClick();
		ArticleListView culture = next(grid, ArticleListView.class);
		assertEquals("Culture", culture.getTitle().toString());
		assertEquals(1, ((ListView) culture.findViewById(R.id.list)).getCount());
		grid.findViewById(R.id.llall).performClick();
		ArticleListView all = next(grid, ArticleListView.class);
		assertEquals("All events", all.getTitle().toString());
		assertEquals(3, ((ListView) all.findViewById(R.id.list)).getCount());
		grid.findViewById(R.id.ll28).performLongClick();
		assertEquals("Sports: games, races and outdoor activities", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void articleShowsTheFetchedProductAndItsImages() throws Exception {
		// Cleared here, so the article walkthrough overlay appears and is checked at the end.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showArticle", false).commit();
		ArticleView article = open(list(R.id.bevents), "Street art festival");
		assertEquals("Street art festival", ((TextView) article.findViewById(R.id.tvtitle)).getText().toString());
		assertEquals("20/05/2014 - 25/05/2014", ((TextView) article.findViewById(R.id.tvdate)).getText().toString());
		assertEquals("Artists paint the walls of the upper town while bands play in the squares.",
				((TextView) article.findViewById(R.id.tvdescr)).getText().toString());
		LinearLayout images = (LinearLayout) article.findViewById(R.id.llimages);
		// Images load on a background thread. The wait ends once the main image is visible and one
		// thumbnail has been added.
		waitFor(() -> article.findViewById(R.id.rlimage).getVisibility() == View.VISIBLE && images.getChildCount() == 1);
		Bitmap main = ((BitmapDrawable) ((ImageView) article.findViewById(R.id.ivimage)).getDrawable()).getBitmap();
		// The main image is scaled to the full screen width, while thumbnails are 150 × 150.
		assertEquals(Utils.getScreenWidth(article), main.getWidth());
		Bitmap thumb = ((BitmapDrawable) ((ImageView) images.getChildAt(0)).getDrawable()).getBitmap();
		assertEquals(150, thumb.getWidth());
		assertEquals(150, thumb.getHeight());
		assertNotNull(overlay(article));
	}

	@Test
	public void articleDatesShowOnlyWhatIsSet() throws Exception {
		// With no date set the field shows a dash. With only a start date it shows that date
		// alone, without the " - " range.
		assertEquals("-", ((TextView) open(list(R.id.bnews), "New youth centre").findViewById(R.id.tvdate)).getText().toString());
		assertEquals("01/03/2014", ((TextView) open(list(R.id.bnews), "Youth Capital opens").findViewById(R.id.tvdate)).getText().toString());
	}

	@Test
	public void imageOpensZoomableInWebview() throws Exception {
		ArticleView article = open(list(R.id.bevents), "Street art festival");
		article.findViewById(R.id.rlimage).performClick();
		Webview webview = next(article, Webview.class);
		android.webkit.WebView view = (android.webkit.WebView) webview.findViewById(R.id.webview);
		assertTrue(view.getSettings().getBuiltInZoomControls());
		String url = shadowOf(view).getLastLoadedUrl();
		// The image id 205 shows up in the path as one folder per digit, ending in 205.jpg.
		assertEquals("http://content-host.example/libraries/phpThumb-1.7.11/phpThumb.php?src=/Site/img/p/2/0/5/205.jpg", url);
		// A real request through the proxy settings, which checks that the server answers this URL
		// with a JPEG.
		HttpURLConnection served = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, served.getResponseCode());
		assertEquals("image/jpeg", served.getContentType());
	}

	@Test
	public void dateGoesIntoTheCalendarFromStartToEnd() throws Exception {
		ArticleView article = open(list(R.id.bevents), "Street art festival");
		article.findViewById(R.id.lldate).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The insert is an ACTION_EDIT intent carrying a title plus beginTime and endTime in
		// milliseconds, here 20 to 25 May 2014.
		Intent insert = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, insert.getAction());
		assertEquals("Street art festival", insert.getStringExtra("title"));
		Calendar begin = Calendar.getInstance(), end = Calendar.getInstance();
		begin.setTimeInMillis(insert.getLongExtra("beginTime", 0));
		end.setTimeInMillis(insert.getLongExtra("endTime", 0));
		assertEquals(20, begin.get(Calendar.DAY_OF_MONTH));
		assertEquals(Calendar.MAY, begin.get(Calendar.MONTH));
		assertEquals(25, end.get(Calendar.DAY_OF_MONTH));
		assertEquals(Calendar.MAY, end.get(Calendar.MONTH));
		assertEquals(2014, end.get(Calendar.YEAR));

		// From here on, Robolectric fails starts that no activity can handle. The app must then
		// report that no calendar app was found instead of crashing.
		shadowOf(app).checkActivities(true);
		article.findViewById(R.id.lldate).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No calendar app was found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void starBookmarksTheArticleAndTheDrawerListsIt() throws Exception {
		ArticleListView news = list(R.id.bnews);
		ArticleView article = open(news, "Volunteers wanted");
		// A standalone menu item. The app changes its icon, which shows the star state.
		RoboMenuItem star = new RoboMenuItem(R.id.bookmark);
		article.onOptionsItemSelected(star);
		assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.star, shadowOf(star.getIcon()).getCreatedFromResId());
		// Result code 1 means the article was bookmarked; code 2, below, means the bookmark was
		// removed.
		assertEquals(1, shadowOf(article).getResultCode());
		// Hands the result back to the list, which then marks its own row as bookmarked without
		// reloading.
		shadowOf(news).receiveResult(opened, 1, null);
		ListView list = (ListView) news.findViewById(R.id.list);
		assertTrue(((Article) list.getItemAtPosition(row(list, "Volunteers wanted"))).isBookmarked());

		Home home = Robolectric.buildActivity(Home.class).setup().get();
		ListView drawer = (ListView) home.findViewById(R.id.drawer_list);
		// With at least one bookmark, the empty-drawer text is hidden and the drawer lists the
		// bookmarked article.
		assertEquals(View.GONE, home.findViewById(R.id.tvbookmarks).getVisibility());
		assertEquals(1, drawer.getCount());
		drawer.performItemClick(null, 0, 0);
		// Opening from the drawer also goes through a background fetch, so the start only appears
		// after waiting.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		ArticleView again = next(home, ArticleView.class);
		assertEquals("We are looking for volunteers to help at the events of the year. Sign up at the info point.",
				((TextView) again.findViewById(R.id.tvdescr)).getText().toString());

		again.onOptionsItemSelected(star);
		assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.unstar, shadowOf(star.getIcon()).getCreatedFromResId());
		assertEquals(2, shadowOf(again).getResultCode());
	}

	@Test
	public void fetchFailureOffersRetry() throws Exception {
		ArticleListView news = list(R.id.bnews);
		String port = System.getProperty("http.proxyPort");
		// Port 1 makes every request fail. The finally block restores the port so later tests can
		// reach the server again.
		System.setProperty("http.proxyPort", "1");
		AlertDialog popup;
		try {
			ListView list = (ListView) news.findViewById(R.id.list);
			list.performItemClick(null, 0, 0);
			popup = waitForPopup();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals("Connection error", shadowOf(popup).getTitle().toString());
		// The negative button, which is Exit on a failed first run, is hidden when a fetch fails
		// while browsing.
		assertEquals(View.GONE, popup.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

		// With no active network, Retry does not go back to the failed popup but shows a new
		// dialog.
		shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		popup.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog again = ShadowDialog.getLatestDialog();
		assertNotSame(popup, again);
		assertTrue(again.isShowing());
	}
}
