/*
 * Shows a grid of eleven numbered topic tiles plus an "all" tile, each identified by a String tag
 * set in init. A tap opens ArticleListView with that tag as the category, or Utils.EVENTS for the
 * "all" tile. A long press shows the topic's description as a toast. On first use a one-step tour
 * points at tile 28 until the user acknowledges it.
 */
package gr.tallevex.eyc2014.content;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.espian.showcaseview.ShowcaseView;
import com.espian.showcaseview.ShowcaseViews;

import gr.tallevex.eyc2014.R;
import gr.tallevex.eyc2014.utils.Utils;

public class TopicGridView extends ActionBarActivity implements View.OnClickListener, View.OnLongClickListener {
	
	/**
	 * One tile per topic id from 27 to 37, plus llall for every topic.
	 */
	private RelativeLayout ll27, ll28, ll29, ll30, ll31, ll32, ll33, ll34, ll35, ll36, ll37, llall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topicgrid);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        init();
    }

	private void init() {
		ll27 = (RelativeLayout)findViewById(R.id.ll27);
		ll28 = (RelativeLayout)findViewById(R.id.ll28);
		ll29 = (RelativeLayout)findViewById(R.id.ll29);
		ll30 = (RelativeLayout)findViewById(R.id.ll30);
		ll31 = (RelativeLayout)findViewById(R.id.ll31);
		ll32 = (RelativeLayout)findViewById(R.id.ll32);
		ll33 = (RelativeLayout)findViewById(R.id.ll33);
		ll34 = (RelativeLayout)findViewById(R.id.ll34);
		ll35 = (RelativeLayout)findViewById(R.id.ll35);
		ll36 = (RelativeLayout)findViewById(R.id.ll36);
		ll37 = (RelativeLayout)findViewById(R.id.ll37);
		llall = (RelativeLayout)findViewById(R.id.llall);
		ll27.setOnClickListener(this);
		ll28.setOnClickListener(this);
		ll29.setOnClickListener(this);
		ll30.setOnClickListener(this);
		ll31.setOnClickListener(this);
		ll32.setOnClickListener(this);
		ll33.setOnClickListener(this);
		ll34.setOnClickListener(this);
		ll35.setOnClickListener(this);
		ll36.setOnClickListener(this);
		ll37.setOnClickListener(this);
		llall.setOnClickListener(this);
		ll27.setOnLongClickListener(this);
		ll28.setOnLongClickListener(this);
		ll29.setOnLongClickListener(this);
		ll30.setOnLongClickListener(this);
		ll31.setOnLongClickListener(this);
		ll32.setOnLongClickListener(this);
		ll33.setOnLongClickListener(this);
		ll34.setOnLongClickListener(this);
		ll35.setOnLongClickListener(this);
		ll36.setOnLongClickListener(this);
		ll37.setOnLongClickListener(this);
		llall.setOnLongClickListener(this);
		// Numeric tags are parsed with Integer.parseInt here and by ArticleListView and
		// ArticleView to pick titles and icons; "all" is the only non-numeric tag.
		ll27.setTag("27");
		ll28.setTag("28");
		ll29.setTag("29");
		ll30.setTag("30");
		ll31.setTag("31");
		ll32.setTag("32");
		ll33.setTag("33");
		ll34.setTag("34");
		ll35.setTag("35");
		ll36.setTag("36");
		ll37.setTag("37");
		llall.setTag("all");
		// The tour runs after the views are found, so the tile it targets already exists.
		showcase();
	}
	
	private void showcase() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Uses its own key, "showGrid", separate from the article screen's "showArticle", so each
		// tour is tracked on its own.
		if(!prefs.getBoolean("showGrid", false)){
			ShowcaseViews sv = new ShowcaseViews(this, R.layout.showcase, new ShowcaseViews.OnShowcaseAcknowledged() {
				
				@Override
				public void onShowCaseAcknowledged(ShowcaseView showcaseView) {
					prefs.edit().putBoolean("showGrid", true).commit();
				}
			});
			// Tile 28 stands as the example tile for the tour.
			sv.addView(new ShowcaseViews.ItemViewProperties(R.id.ll28, R.string.show_grid_item_title, R.string.show_grid_item_descr, Utils.SHOWCASE_SCALE));
			sv.show();
		}
		
	}

	@Override
	public void onClick(View v) {
		// A new intent is built on each tap, so extras from an earlier tap are never carried over.
		Intent i = new Intent(this,ArticleListView.class);
		// "9" is the category id that lists all topics
		if(v.getTag().equals("all"))
			i.putExtra("category", Utils.EVENTS);
		else
			i.putExtra("category", (String)v.getTag());
		startActivity(i);
	}
	
	@Override
	public boolean onLongClick(View v) {
		// "all" has to be checked before parseInt, which would throw on it.
		if(v.getTag().equals("all"))
			Toast.makeText(this, R.string.topic_all, Toast.LENGTH_LONG).show();
		else{
			// A tag outside 27 to 37 shows no toast, but the long press is still consumed.
			switch(Integer.parseInt((String)v.getTag())){
			case 27:
				Toast.makeText(this, R.string.topic_lc_27, Toast.LENGTH_LONG).show();
				break;
			case 28:
				Toast.makeText(this, R.string.topic_lc_28, Toast.LENGTH_LONG).show();
				break;
			case 29:
				Toast.makeText(this, R.string.topic_lc_29, Toast.LENGTH_LONG).show();
				break;
			case 30:
				Toast.makeText(this, R.string.topic_lc_30, Toast.LENGTH_LONG).show();
				break;
			case 31:
				Toast.makeText(this, R.string.topic_lc_31, Toast.LENGTH_LONG).show();
				break;
			case 32:
				Toast.makeText(this, R.string.topic_lc_32, Toast.LENGTH_LONG).show();
				break;
			case 33:
				Toast.makeText(this, R.string.topic_lc_33, Toast.LENGTH_LONG).show();
				break;
			case 34:
				Toast.makeText(this, R.string.topic_lc_34, Toast.LENGTH_LONG).show();
				break;
			case 35:
				Toast.makeText(this, R.string.topic_lc_35, Toast.LENGTH_LONG).show();
				break;
			case 36:
				Toast.makeText(this, R.string.topic_lc_36, Toast.LENGTH_LONG).show();
				break;
			case 37:
				Toast.makeText(this, R.string.topic_lc_37, Toast.LENGTH_LONG).show();
				break;
			}
		}
		// Returning true consumes the long press, so onClick does not also run and open the list.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home)
			this.finish();
		return true;
	}
}
