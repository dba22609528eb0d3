package gr.tallevex.eyc2014.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.widget.Button;
import android.widget.ListView;

import gr.tallevex.eyc2014.R;
import gr.tallevex.eyc2014.database.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private Application app;

	@Before
	public void notFirstRun() {
		app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstRun", false).commit();
	}

	@Test
	public void launcherStartsHome() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		assertEquals("News", ((Button) home.findViewById(R.id.bnews)).getText().toString());
		assertNotNull(home.findViewById(R.id.bevents));
		assertNotNull(home.findViewById(R.id.baboutcity));
		assertNotNull(home.findViewById(R.id.bcontact));
		assertTrue(home.findViewById(R.id.drawer_list) instanceof ListView);
		assertTrue(home.findViewById(R.id.drawer_view) instanceof DrawerLayout);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
	}
}
