/*
 * UI tests of Home and the screens it opens: buttons, contact, social links, the bookmark drawer,
 * language and animation settings, the animated board, the help walkthrough and the About screens.
 * Each test starts after a first run with the Home walkthrough already acknowledged, so no
 * download and no overlay get in the way.
 */
package gr.tallevex.eyc2014.home;

import static gr.tallevex.eyc2014.TestSupport.next;
import static gr.tallevex.eyc2014.TestSupport.overlay;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.espian.showcaseview.ShowcaseView;
import com.nineoldandroids.animation.ValueAnimator;

import gr.tallevex.eyc2014.R;
import gr.tallevex.eyc2014.TestSupport;
import gr.tallevex.eyc2014.content.TopicGridView;
import gr.tallevex.eyc2014.database.Article;
import gr.tallevex.eyc2014.database.Database;
import gr.tallevex.eyc2014.database.DownloadService;
import gr.tallevex.eyc2014.utils.ExpandAnimation;
import gr.tallevex.eyc2014.utils.Utils;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void notFirstRun() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putBoolean("firstRun", false).putBoolean("showHome", true).commit();
	}

	/**
	 * The Greek test changes the default locale and a static language field. Both outlive a single
	 * test, so they are reset after every test.
	 */
	@After
	public void english() {
		Locale.setDefault(Locale.US);
		Utils.LANGUAGE_CURRENT = Utils.LANGUAGE_EN;
	}

	private Home home() {
		return Robolectric.buildActivity(Home.class).setup().get();
	}

	@Test
	public void launcherStartsHome() {
		Home home = home();
		assertEquals("News", ((Button) home.findViewById(R.id.bnews)).getText().toString());
		assertNotNull(home.findViewById(R.id.bevents));
		assertNotNull(home.findViewById(R.id.baboutcity));
		assertNotNull(home.findViewById(R.id.bcontact));
		assertTrue(home.findViewById(R.id.drawer_list) instanceof ListView);
		assertEquals(View.VISIBLE, home.findViewById(R.id.tvbookmarks).getVisibility());
		// Home starts DownloadService every time it is launched.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void contactOpensOverHome() {
		Home home = home();
		home.findViewById(R.id.bcontact).performClick();
		Contact contact = next(home, Contact.class);
		ViewGroup details = (ViewGroup) ((ViewGroup) contact.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("info@youthcapital.example", ((TextView) details.getChildAt(2)).getText().toString());
	}

	/**
	 * Registers a handler for this exact view intent. With activity checking on, only registered
	 * intents can be started.
	 */
	private void handles(String uri) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "some.app";
		info.activityInfo.name = "some.app.Viewer";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
	}

	@Test
	public void socialLinksOpenTheAppOrTheWebPage() {
		// At first only the web URL has a handler, so the web page opens. Once the app-scheme URI
		// is handled too, that one is started instead.
		shadowOf(app).checkActivities(true);
		handles("https://twitter.com/ExampleAccount");
		Home home = home();
		home.findViewById(R.id.twitter).performClick();
		assertEquals("https://twitter.com/ExampleAccount", shadowOf(home).getNextStartedActivity().getDataString());
		handles("twitter://user?user_id=100000001");
		home.findViewById(R.id.twitter).performClick();
		assertEquals("twitter://user?user_id=100000001", shadowOf(home).getNextStartedActivity().getDataString());
	}

	/**
	 * Advances the clock 60 × 20 ms = 1.2 s and steps the drawer's scroller after each step, so
	 * the slide finishes.
	 */
	private static void settle(DrawerLayout drawer) {
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			drawer.computeScroll();
		}
	}

	@Test
	public void homeButtonOpensAndClosesTheDrawer() {
		// Without the board, whose frames would keep the clock's steps from settling the drawer.
		prefs.edit().putBoolean("animation", false).commit();
		Home home = home();
		DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_view);
		shadowOf(home).clickMenuItem(android.R.id.home);
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		// The action bar title follows the drawer: Bookmarks while it is open, Home once it is
		// closed.
		assertEquals("Bookmarks", home.getSupportActionBar().getTitle().toString());
		shadowOf(home).clickMenuItem(android.R.id.home);
		settle(drawer);
		assertFalse(drawer.isDrawerOpen(Gravity.START));
		assertEquals("Home", home.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void greekRestartsHomeInGreek() throws Exception {
		TestSupport.loadContent(app);
		// Article 10, the street art festival in the loaded content, becomes the one bookmark the
		// drawer shows.
		Database.insertBookmark(app, "10");
		Home home = home();
		shadowOf(home).clickMenuItem(R.id.setting_language);
		// Item 1 of the language list is Greek. The choice is stored as "el", and Home restarts
		// itself to apply it.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("el", prefs.getString("language", null));
		assertTrue(home.isFinishing());
		Home greek = next(home, Home.class);
		assertEquals("Νέα", ((Button) greek.findViewById(R.id.bnews)).getText().toString());
		Article bookmark = (Article) ((ListView) greek.findViewById(R.id.drawer_list)).getAdapter().getItem(0);
		// The drawer reads the Greek title from the database, not only the Greek resources.
		assertEquals("Φεστιβάλ τέχνης του δρόμου", bookmark.getTitle());
	}

	@Test
	public void animationOffRestartsHomeWithoutTheBoard() {
		Home home = home();
		assertNotNull(home.board);
		shadowOf(home).clickMenuItem(R.id.setting_animation);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.getBoolean("animation", true));
		Home off = next(home, Home.class);
		assertNull(off.board);
		assertFalse(((ViewGroup) off.findViewById(R.id.drawer_view)).getChildAt(0) instanceof Board);
	}

	private static MotionEvent touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Meta state 0, so the events carry no modifier keys.
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	/** Runs the board's animation frames one task at a time. */
	private static void frames(int tasks) {
		for (int i = 0; i < tasks; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
	}

	@Test
	public void boardHeadsDriftAndFollowTheFinger() {
		// Boards of earlier tests were never stopped; their animators would hold this one's frames.
		ValueAnimator.clearAllAnimations();
		Board board = home().board;
		// The board holds 15 heads, and the test follows the last one.
		assertEquals(15, board.getChildCount());
		View head = board.getChildAt(14);
		float x = head.getX(), y = head.getY();
		// Twenty looper tasks are enough for the drifting head to change position.
		frames(20);
		assertNotEquals(x + y, head.getX() + head.getY(), 0.01f);

		x = head.getX();
		y = head.getY();
		// A drag from (100, 100) to (150, 130) moves the head by the same 50 and 30 pixels once
		// the next frames have run.
		head.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		head.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 130));
		frames(4);
		assertEquals(x + 50, head.getX(), 0.01f);
		assertEquals(y + 30, head.getY(), 0.01f);
		head.onTouchEvent(touch(MotionEvent.ACTION_UP, 150, 130));
		frames(4);
		// After release the head drifts again and leaves the dragged spot.
		assertNotEquals(x + 50, head.getX(), 0.01f);
	}

	private static String title(ShowcaseView overlay) {
		return ((TextView) overlay.findViewWithTag("title")).getText().toString();
	}

	@Test
	public void helpShowsTheWalkthroughAgainUntilAcknowledged() {
		// The help item clears all three show flags and restarts Home. Its overlay then steps from
		// Settings to Bookmarks, and the last OK sets showHome again. The grid still shows its own
		// overlay, because showGrid stays false until acknowledged there.
		Home home = home();
		assertNull(overlay(home));
		shadowOf(home).clickMenuItem(R.id.setting_help);
		assertFalse(prefs.getBoolean("showHome", true));
		assertFalse(prefs.getBoolean("showGrid", true));
		assertFalse(prefs.getBoolean("showArticle", true));
		Home again = next(home, Home.class);
		assertEquals("Settings", title(overlay(again)));
		overlay(again).findViewWithTag("ok").performClick();
		assertEquals("Bookmarks", title(overlay(again)));
		overlay(again).findViewWithTag("ok").performClick();
		assertNull(overlay(again));
		assertTrue(prefs.getBoolean("showHome", false));
		assertNull(overlay(home()));

		again.findViewById(R.id.bevents).performClick();
		TopicGridView grid = next(again, TopicGridView.class);
		assertEquals("Topics", title(overlay(grid)));
		overlay(grid).findViewWithTag("ok").performClick();
		assertTrue(prefs.getBoolean("showGrid", false));
	}

	@Test
	public void aboutAppHasTheBoard() {
		Home home = home();
		shadowOf(home).clickMenuItem(R.id.setting_about_app);
		AboutApp about = next(home, AboutApp.class);
		assertTrue(((FrameLayout) about.findViewById(R.id.aboutapp)).getChildAt(0) instanceof Board);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aboutCitySectionsExpandAndCollapse() {
		Home home = home();
		home.findViewById(R.id.baboutcity).performClick();
		AboutCity city = next(home, AboutCity.class);
		// Lets the first layout pass run, so the collapsed height is non-zero.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		TextView text = (TextView) city.findViewById(R.id.about_city_history);
		int collapsed = text.getHeight();
		assertTrue(collapsed > 0);

		city.findViewById(R.id.layout_history).performClick();
		run(text.getAnimation());
		assertTrue(text.getHeight() > collapsed);
		// Index 3 is the bottom compound drawable, the arrow that flips between down and up.
		assertEquals(R.drawable.arrow_up, shadowOf(text.getCompoundDrawables()[3]).getCreatedFromResId());

		city.findViewById(R.id.layout_history).performClick();
		run(text.getAnimation());
		assertEquals(collapsed, text.getHeight());
		assertEquals(R.drawable.arrow_down, shadowOf(text.getCompoundDrawables()[3]).getCreatedFromResId());

		city.findViewById(R.id.eyc).performClick();
		assertEquals("http://europeanyouthcapital.org/", shadowOf(city).getNextStartedActivity().getDataString());
	}

	/**
	 * The call at time 0 starts the animation. At 1000 ms, past its 300 ms duration,
	 * interpolatedTime is 1 and the final height is applied. Idling then runs the layout that
	 * requestLayout asked for.
	 */
	private static void run(Animation animation) {
		assertTrue(animation instanceof ExpandAnimation);
		Transformation t = new Transformation();
		animation.getTransformation(0, t);
		animation.getTransformation(1000, t);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}
}
