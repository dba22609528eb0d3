/*
 * Shared helpers for the Robolectric tests. One helper starts an HTTP content server in a separate
 * JVM, once per test run, and fills the app's database through it. Others follow activity starts,
 * find the walkthrough overlay, and turn the main looper while background threads finish.
 */
package gr.tallevex.eyc2014;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.espian.showcaseview.ShowcaseView;

import gr.tallevex.eyc2014.utils.ContentFetcher;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts stubs/ContentServer.java on the port that the test JVM's proxy settings name (pom.xml),
 * and waits on the app's background work.
 */
public class TestSupport {

	/**
	 * Read once, when the class loads. Tests that later change the http.proxyPort property do not
	 * change this value.
	 */
	public static final String PORT = System.getProperty("http.proxyPort");

	public static synchronized void startContentServer() throws Exception {
		// A server that is already up, started by an earlier test or test class, is reused rather
		// than started twice.
		if (listening())
			return;
		// Runs the single-file source with the same java binary as the tests. All of its output
		// goes to a log file under target.
		final Process server = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/ContentServer.java", PORT).redirectErrorStream(true)
				.redirectOutput(new File("target/content-server.log")).start();
		// Kills the server when the test JVM exits, so no process outlives the run.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Polls for up to 300 × 100 ms = 30 s. It returns without an error if the port never
		// opens, so a dead server only shows up in later assertions.
		for (int i = 0; i < 300 && !listening(); i++)
			Thread.sleep(100);
	}

	private static boolean listening() {
		try (Socket s = new Socket()) {
			// Any failure, whether refused, timed out after 500 ms, or a bad port number, counts
			// as not listening.
			s.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(PORT)), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** What the first run stores: every product of the stand-in, fetched by the app's own code. */
	public static void loadContent(Context c) throws Exception {
		startContentServer();
		// Calls the app's fetch code directly with a null second argument. firstRun is then stored
		// as false, the same flag DatabaseTest waits on after a first run.
		ContentFetcher.fetchNewContent(c, null);
		PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("firstRun", false).commit();
	}

	/** Starts what the activity started last, as the system would. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		// Consumes the recorded start. If the activity started nothing, the intent is null and the
		// next line throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() drives the new activity through create, start and resume with the recorded
		// intent, extras included.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The walkthrough overlay laid over the activity, or null. */
	public static ShowcaseView overlay(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Relies on the overlay being added as the last child of the content frame. An empty frame
		// gives getChildAt(-1), which is null.
		View last = content.getChildAt(content.getChildCount() - 1);
		return last instanceof ShowcaseView ? (ShowcaseView) last : null;
	}

	/** Runs the main looper until the condition holds, while the app's background threads work. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds with a 20 ms sleep, about 10 s plus looper time, before failing.
		for (int i = 0; i < 500; i++) {
			// Runs the main-thread tasks that background threads posted, so their results reach
			// the UI before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Waits for the latest dialog to be a popup: an AlertDialog, but not a ProgressDialog, which is one too. */
	public static AlertDialog waitForPopup() throws InterruptedException {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
