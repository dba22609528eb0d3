/*
 * Provides the home screen, with navigation buttons, social links, a bookmarks drawer and an
 * optional animated Board behind it. onCreate applies the stored language before inflating the
 * layout, runs the first-run task or starts the download service, and wires views in init.
 * onResume reloads bookmarked articles into the drawer and restarts the board, which navigation
 * clicks stop. A drawer click stores an Intent in a field and starts a document fetch;
 * onTaskComplete later adds the fetched document to that Intent and launches it. Menu choices
 * write preferences and restart the activity so onCreate rereads them.
 */
package gr.tallevex.eyc2014.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.espian.showcaseview.ShowcaseView;
import com.espian.showcaseview.ShowcaseViews;

import gr.tallevex.eyc2014.R;
import gr.tallevex.eyc2014.content.ArticleListView;
import gr.tallevex.eyc2014.content.ArticleView;
import gr.tallevex.eyc2014.content.TopicGridView;
import gr.tallevex.eyc2014.database.Article;
import gr.tallevex.eyc2014.database.Database;
import gr.tallevex.eyc2014.database.DownloadService;
import gr.tallevex.eyc2014.database.Rescheduler;
import gr.tallevex.eyc2014.utils.AsyncTasks;
import gr.tallevex.eyc2014.utils.ListItemAdapter;
import gr.tallevex.eyc2014.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.jsoup.nodes.Document;

public class Home extends ActionBarActivity implements
        View.OnClickListener,
        Utils.AsyncTaskCallback<Document>,
        AdapterView.OnItemClickListener {

    public Board board;
    private Button bNews, bEvents, bAboutCity, bContact;
    private ImageButton ibTwitter, ibFacebook, ibYoutube, ibIssuu;

    private Intent intent;
    private ArrayList<Article> articles;
    private ListItemAdapter adapter;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerView;
    private TextView tvBookmarks;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before setLanguage, which reads it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        setLanguage();

        setTitle(R.string.home);

        // The first run defaults to true until something stores the flag; only later runs start
        // DownloadService here.
        if (prefs.getBoolean("firstRun", true)) {
            new AsyncTasks.firstRun(this).execute(new String[0]);
        } else {
            startService(new Intent(this, DownloadService.class));
        }

        sendBroadcast(new Intent(this, Rescheduler.class));

        // Inflated after setLanguage so resources resolve in the chosen locale.
        setContentView(R.layout.home);
        init();
    }

    private void setLanguage() {
        // The default value marks that no language was ever chosen, in which case the device
        // locale is kept.
        String langTag = prefs.getString("language", "derp");
        if (!langTag.equals("derp")) {
            Locale locale;
            locale = new Locale(langTag);
            Locale.setDefault(locale);
            // Only English maps to LANGUAGE_EN; every other stored tag maps to LANGUAGE_EL.
            if (locale.getLanguage().equals("en"))
                Utils.LANGUAGE_CURRENT = Utils.LANGUAGE_EN;
            else
                Utils.LANGUAGE_CURRENT = Utils.LANGUAGE_EL;
            Configuration config = new Configuration();
            config.locale = locale;
            // Replaces the resource configuration so later string and layout lookups use this
            // locale.
            getResources().updateConfiguration(config, null);
        } else {
            if (Locale.getDefault().getLanguage().equals("en"))
                Utils.LANGUAGE_CURRENT = Utils.LANGUAGE_EN;
            else
                Utils.LANGUAGE_CURRENT = Utils.LANGUAGE_EL;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each resume so bookmarks changed on other screens appear; onItemClick
        // indexes this same list.
        articles = Database.getArticles(this, null, true);
        adapter = new ListItemAdapter(this, articles);
        drawerList.setAdapter(adapter);

        // The hint text shows only when there are no bookmarks.
        if (articles.size() > 0)
            tvBookmarks.setVisibility(View.GONE);
        else
            tvBookmarks.setVisibility(View.VISIBLE);

        // Restarts the animation stopped when another screen was opened; board is null when
        // animation is turned off.
        if (board != null)
            board.startAnimation();
    }

    /**
     * Runs once from onCreate after setContentView, since every lookup needs the inflated layout.
     */
    private void init() {
        bNews = (Button) findViewById(R.id.bnews);
        bEvents = (Button) findViewById(R.id.bevents);
        bContact = (Button) findViewById(R.id.bcontact);
        bAboutCity = (Button) findViewById(R.id.baboutcity);

        ibTwitter = (ImageButton) findViewById(R.id.twitter);
        ibFacebook = (ImageButton) findViewById(R.id.facebook);
        ibYoutube = (ImageButton) findViewById(R.id.youtube);
        ibIssuu = (ImageButton) findViewById(R.id.issuu);

        bNews.setOnClickListener(this);
        bEvents.setOnClickListener(this);
        bContact.setOnClickListener(this);
        bAboutCity.setOnClickListener(this);
        ibTwitter.setOnClickListener(this);
        ibFacebook.setOnClickListener(this);
        ibYoutube.setOnClickListener(this);
        ibIssuu.setOnClickListener(this);

        tvBookmarks = (TextView) findViewById(R.id.tvbookmarks);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setOnItemClickListener(this);

        drawerView = (DrawerLayout) findViewById(R.id.drawer_view);
        drawerView.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Switches the action bar title and icon while the drawer is open and restores the home
        // ones on close.
        drawerToggle = new ActionBarDrawerToggle(this, drawerView,
                R.drawable.drawer,
                R.string.bookmarks,
                R.string.bookmarks) {

            @Override
            public void onDrawerOpened(View v) {
                getSupportActionBar().setTitle(R.string.bookmarks);
                getSupportActionBar().setIcon(R.drawable.star);
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(R.string.home);
                getSupportActionBar().setIcon(R.drawable.ic_launcher);
                super.onDrawerClosed(view);
            }
        };

        drawerView.setDrawerListener(drawerToggle);
        // Matches the toggle's indicator to the drawer's current state.
        drawerToggle.syncState();

        // The board is inserted at index 0 so it is drawn beneath the other children; type 0 picks
        // the thumbnail image set.
        if (prefs.getBoolean("animation", true)) {
            board = new Board(this, null, 0);
            drawerView.addView(board, 0);
        } else
            board = null;
    }

    /**
     * Shows the help overlay until it is acknowledged, which stores showHome; the help menu item
     * clears the flag again. Called from onCreateOptionsMenu, once the menu is built.
     */
    private void showcase() {
        if (!prefs.getBoolean("showHome", false)) {
            final ShowcaseViews sv = new ShowcaseViews(this, R.layout.showcase,
                    new ShowcaseViews.OnShowcaseAcknowledged() {
                        @Override
                        public void onShowCaseAcknowledged(ShowcaseView showcaseView) {
                            prefs.edit().putBoolean("showHome", true).commit();
                        }
                    });
            sv.addView(new ShowcaseViews.ItemViewProperties(R.id.setting_button,
                    R.string.show_home_settings_title,
                    R.string.show_home_settings_descr,
                    3, Utils.SHOWCASE_SCALE));
            sv.addView(new ShowcaseViews.ItemViewProperties(0,
                    R.string.show_home_bookmarks_title,
                    R.string.show_home_bookmarks_descr,
                    0, Utils.SHOWCASE_SCALE));
            sv.show();
        }
    }

    // Implement AsyncTaskCallback
    @Override
    public void onTaskComplete(Document doc, String source) {
        // Relies on onItemClick having set intent first; the document is passed as its serialized
        // string.
        intent.putExtra("doc", doc.toString());
        startActivity(intent);
    }

    // Implement AdapterView.OnItemClickListener
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The Intent is kept in a field because it is launched only when the fetch finishes, in
        // onTaskComplete.
        intent = new Intent(this, ArticleView.class);
        intent.putExtra("article", articles.get(pos));
        new AsyncTasks.fetchDocument(this)
                .execute(new String[]{"http://youthcapital.example/Site/api/products/" + articles.get(pos).getId()});
    }

    // Implement View.OnClickListener
    @Override
    public void onClick(View v) {
        // Most destinations stop the board first so it does not animate unseen; onResume restarts
        // it.
        switch (v.getId()) {
            case R.id.bnews:
                if (board != null)
                    board.stopAnimation();
                startActivity(new Intent(this, ArticleListView.class).putExtra("category", Utils.NEWS));
                break;
            case R.id.bevents:
                if (board != null)
                    board.stopAnimation();
                startActivity(new Intent(this, TopicGridView.class));
                break;
            case R.id.baboutcity:
                if (board != null)
                    board.stopAnimation();
                startActivity(new Intent(this, AboutCity.class));
                break;
            case R.id.bcontact:
                startActivity(new Intent(this, Contact.class));
                break;
            case R.id.twitter:
                if (board != null)
                    board.stopAnimation();
                // Tries the app's own link scheme first; if no activity handles it, startActivity
                // throws and the catch opens the web page.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("twitter://user?user_id=100000001")));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://twitter.com/ExampleAccount")));
                }
                break;
            case R.id.facebook:
                if (board != null)
                    board.stopAnimation();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("fb://profile/100000000000001")));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.facebook.com/ExamplePage")));
                }
                break;
            case R.id.youtube:
                if (board != null)
                    board.stopAnimation();
                // Restricting the Intent to the app's package makes startActivity throw when that
                // app is absent, falling back to the unrestricted browser Intent.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.youtube.com/user/ExampleAccount"))
                            .setPackage("com.google.android.youtube"));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.youtube.com/user/ExampleAccount")));
                }
                break;
            case R.id.issuu:
                if (board != null)
                    board.stopAnimation();
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://issuu.com/examplemag")));
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // Show help view
        showcase();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.setting_language) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.language);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setCancelable(true);
            builder.setSingleChoiceItems(R.array.pref_language_entries,
                    Utils.LANGUAGE_CURRENT - 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int newLanguage) {
                            newLanguage = newLanguage + 1;
                            // Reselecting the current language only closes the dialog.
                            if (Utils.LANGUAGE_CURRENT != newLanguage) {
                                if (newLanguage == Utils.LANGUAGE_EN)
                                    prefs.edit().putString("language", "en").commit();
                                else
                                    prefs.edit().putString("language", "el").commit();
                                // Restarting with the same Intent reruns onCreate, which reapplies
                                // the stored language.
                                Intent restartIntent = getIntent();
                                finish();
                                startActivity(restartIntent);
                            }
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else if (item.getItemId() == R.id.setting_animation) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            final Resources res = getResources();
            alertDialog.setTitle(res.getString(R.string.animation));
            alertDialog.setIcon(R.drawable.ic_launcher);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, res.getString(R.string.on),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Writes and restarts only when the setting actually changes; the
                            // restart lets init add or omit the board.
                            if (!prefs.getBoolean("animation", true)) {
                                prefs.edit().putBoolean("animation", true).commit();
                                Intent restartIntent = getIntent();
                                finish();
                                startActivity(restartIntent);
                            }
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, res.getString(R.string.off),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (prefs.getBoolean("animation", true)) {
                                prefs.edit().putBoolean("animation", false).commit();
                                Intent restartIntent = getIntent();
                                finish();
                                startActivity(restartIntent);
                            }
                        }
                    });
            alertDialog.show();
        } else if (item.getItemId() == R.id.setting_help) {
            // Clearing these flags makes the help overlays show again, starting with this screen
            // after the restart.
            prefs.edit().putBoolean("showHome", false).commit();
            prefs.edit().putBoolean("showArticle", false).commit();
            prefs.edit().putBoolean("showGrid", false).commit();

            Intent restartIntent = getIntent();
            finish();
            startActivity(restartIntent);
        } else if (item.getItemId() == R.id.setting_about_app) {
            startActivity(new Intent(this, AboutApp.class));
        } else
            drawerToggle.onOptionsItemSelected(item);

        // Every item is reported as handled.
        return true;
    }
}
