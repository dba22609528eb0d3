/*
 * Shows one article, taken from the "article" extra, together with its document, which is parsed
 * from the "doc" extra. init fills the views and starts one bitmap fetch for the main image plus
 * one thumbnail fetch for each other image. onTaskComplete tells these results apart by comparing
 * the source URL with the main image id. Tapping the date row offers to add a calendar event, and
 * tapping an image opens Webview with the view's tag. The bookmark menu item updates the database
 * and sets result code 1 or 2 for the activity that started this one.
 */
package gr.tallevex.eyc2014.content;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.espian.showcaseview.ShowcaseView;
import com.espian.showcaseview.ShowcaseViews;

import gr.tallevex.eyc2014.R;
import gr.tallevex.eyc2014.database.Article;
import gr.tallevex.eyc2014.database.Database;
import gr.tallevex.eyc2014.utils.AsyncTasks;
import gr.tallevex.eyc2014.utils.Utils;

import java.util.Calendar;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ArticleView extends ActionBarActivity implements Utils.AsyncTaskCallback<Bitmap>, View.OnClickListener{

	/**
	 * The bookmark flag of this object is changed here and shown by onCreateOptionsMenu.
	 */
	private Article article;
	private Document doc;
	private TextView tvDate, tvTitle, tvDescr;
	private LinearLayout llDate, llImages;
	private RelativeLayout rlImage;
	private ImageView ivImage;
	private ProgressBar progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.articleview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		article = (Article)getIntent().getSerializableExtra("article");
		// setDescription reads the description from this parsed document, so the "doc" extra must
		// be present.
		doc = Jsoup.parse(getIntent().getStringExtra("doc"));
		setImage();
		init();
	}
	
	private void init(){
		setTitle(article.getTitle());
		tvDate = (TextView)findViewById(R.id.tvdate);
		llDate = (LinearLayout)findViewById(R.id.lldate);
		llDate.setOnClickListener(this);
		rlImage = (RelativeLayout)findViewById(R.id.rlimage);
		rlImage.setOnClickListener(this);
		rlImage.setTag(article.getId_img());
		ivImage = (ImageView)findViewById(R.id.ivimage);
		tvTitle = (TextView)findViewById(R.id.tvtitle);
		tvTitle.setText(article.getTitle());
		tvDescr = (TextView)findViewById(R.id.tvdescr);
		progress = (ProgressBar)findViewById(R.id.progress);
		llImages = (LinearLayout)findViewById(R.id.llimages);
		// The main image is requested at screen width; its source string equals getId_img(), which
		// is how onTaskComplete recognises it.
		new AsyncTasks.fetchBitmap(this, Utils.getScreenWidth(this), 0, false).execute(article.getId_img());
		setDate();
		setDescription();
		// The main image is skipped here so it does not also appear in the thumbnail strip.
		for(String url:article.getImages())
			if(!url.equals(article.getId_img()))
				new AsyncTasks.fetchBitmap(this, 150, 150, true).execute(url);
	}
	
	private void showcase() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The tour is shown only until the user acknowledges it, which stores "showArticle" as
		// true; it is started from onTaskComplete once the main image result arrives.
		if(!prefs.getBoolean("showArticle", false)){
			ShowcaseViews sv = new ShowcaseViews(this, R.layout.showcase, new ShowcaseViews.OnShowcaseAcknowledged() {
				
				@Override
				public void onShowCaseAcknowledged(ShowcaseView showcaseView) {
					prefs.edit().putBoolean("showArticle", true).commit();
				}
			});
			sv.addView(new ShowcaseViews.ItemViewProperties(R.id.bookmark, R.string.show_article_bookmark_title, R.string.show_article_bookmark_descr, 3, Utils.SHOWCASE_SCALE));
			sv.addView(new ShowcaseViews.ItemViewProperties(R.id.ivdate, R.string.show_article_date_title, R.string.show_article_date_descr, Utils.SHOWCASE_SCALE));
			sv.show();
		}
	}
	
	private void setImage() {
		// Without a "category" extra the default icon stays; ids 27 to 37 pick a topic icon, and
		// other numbers change nothing.
		if(getIntent().hasExtra("category")){
			switch(Integer.parseInt(getIntent().getStringExtra("category"))){
				case 27:
					getSupportActionBar().setIcon(R.drawable.topic_27_thumb);
					break;
				case 28:
					getSupportActionBar().setIcon(R.drawable.topic_28_thumb);
					break;
				case 29:
					getSupportActionBar().setIcon(R.drawable.topic_29_thumb);
					break;
				case 30:
					getSupportActionBar().setIcon(R.drawable.topic_30_thumb);
					break;
				case 31:
					getSupportActionBar().setIcon(R.drawable.topic_31_thumb);
					break;
				case 32:
					getSupportActionBar().setIcon(R.drawable.topic_32_thumb);
					break;
				case 33:
					getSupportActionBar().setIcon(R.drawable.topic_33_thumb);
					break;
				case 34:
					getSupportActionBar().setIcon(R.drawable.topic_34_thumb);
					break;
				case 35:
					getSupportActionBar().setIcon(R.drawable.topic_35_thumb);
					break;
				case 36:
					getSupportActionBar().setIcon(R.drawable.topic_36_thumb);
					break;
				case 37:
					getSupportActionBar().setIcon(R.drawable.topic_37_thumb);
					break;
			}
		}
	}
	
	@Override
	public void onTaskComplete(Bitmap bmp, String source) {
		// Only the main image result matches getId_img(); every other result is treated as a
		// thumbnail.
		if(source.equals(article.getId_img())){
			if(bmp != null){
				ivImage.setImageBitmap(bmp);
				rlImage.setVisibility(View.VISIBLE);
			}
			// The progress bar is hidden even when the bitmap is null, so a failed load leaves the
			// image area hidden without a spinner.
			progress.setVisibility(View.GONE);
			showcase();
		}else{
			// The thumbnail's tag is its source URL, which onClick passes to Webview as "image".
			llImages.setVisibility(View.VISIBLE);
			ImageView iv = new ImageView(this);
			iv.setImageBitmap(bmp);
			iv.setTag(source);
			iv.setOnClickListener(this);
			llImages.addView(iv);
		}
	}
	
	
	
	private void setDate() {
		StringBuilder date = new StringBuilder();
		// "00/00/0000" marks a missing date: with only a start date set the text is "start", with
		// both set it is "start - end", and with no start date it is "-".
		if(!article.getDate_start().equals("00/00/0000")){
			date.append(article.getDate_start());
			if(!article.getDate_end().equals("00/00/0000")){
				date.append(" - "+article.getDate_end());			
			}
			tvDate.setText(date.toString());
		}else{
			tvDate.setText("-");			
		}
	}
	
	private void setDescription() {
		// Picks the language element whose id equals Utils.LANGUAGE_CURRENT inside description;
		// first() returns null when there is no match, so such an element must exist.
		String stringDescr = doc.select("description").select("language[id="+Utils.LANGUAGE_CURRENT+"]").first().text();
		// The stored text can itself contain HTML, so it is parsed again to get plain text.
		tvDescr.setText(Jsoup.parse(stringDescr).text());
	}

	@Override
	public void onClick(View v) {
		// The date row is handled here; every other registered view is an image whose String tag
		// is passed to Webview.
		if(v.getId() == R.id.lldate){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.calendar_dialog_title))
			.setMessage(getResources().getString(R.string.calendar_dialog_message))
			.setPositiveButton(getResources().getString(R.string.calendar_dialog_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String[] dates = {article.getDate_start(),article.getDate_end()};
					// Dates are stored as day/month/year, so the tokens are [day, month, year],
					// and the month is lowered by 1 because Calendar months start at 0.
					String[] tokens = dates[0].split("/");
			 	    Calendar beginTime = Calendar.getInstance();
			 	    // Calendar.set(year, month, day) keeps the current time of day from
			 	    // getInstance(), so the event starts at the time the dialog is answered.
			 	    beginTime.set(Integer.parseInt(tokens[2]), Integer.parseInt(tokens[1])-1, Integer.parseInt(tokens[0]));
			 
			 	    Intent calendarIntent= new Intent(Intent.ACTION_EDIT);
			 	    // This MIME type opens the calendar's event editor, which reads the beginTime,
			 	    // endTime, allDay, title, description and availability extras.
			 	    calendarIntent.setType("vnd.android.cursor.item/event");
			 	    calendarIntent.putExtra("beginTime", beginTime.getTimeInMillis());
			 	    if(dates.length==2){
			 	    	Calendar endTime = Calendar.getInstance();
			 	    	tokens = dates[1].split("/");
			 	    	endTime.set(Integer.parseInt(tokens[2]), Integer.parseInt(tokens[1])-1, Integer.parseInt(tokens[0]));
			 	    	calendarIntent.putExtra("endTime", endTime.getTimeInMillis());
			 	    	calendarIntent.putExtra("allDay", false);
			 	    }else{
			 	    	calendarIntent.putExtra("allDay", true);
			 	    }	    
			 	    calendarIntent.putExtra("title", article.getTitle());
			 	    calendarIntent.putExtra("description", tvDescr.getText().toString());
			 	    calendarIntent.putExtra("availability", 0);
			 	    
			 	   // startActivity throws when no app can handle the intent; that case is caught
			 	   // and shown as a toast.
			 	   try{
					    startActivity(calendarIntent);
				   }catch(Exception e){
					    Toast.makeText(ArticleView.this, R.string.no_calendar_app, Toast.LENGTH_SHORT).show();
				   }
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.calendar_dialog_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			   
			AlertDialog alert = builder.create();
			alert.show();
		}else{
			// The tag is either the main image id from init or a thumbnail's source URL.
			Intent i = new Intent(this, Webview.class);
			i.putExtra("image", (String)v.getTag());
			startActivity(i);
		}
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.article, menu);
		// Menu item 0 is the bookmark star, and its icon shows the article's current state.
		if(article.isBookmarked())
			menu.getItem(0).setIcon(R.drawable.star);
		else
			menu.getItem(0).setIcon(R.drawable.unstar);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case android.R.id.home:
				this.finish();
				break;
			case R.id.bookmark:
				if(article.isBookmarked()){
					// The icon, the flag and the result code change only when the database call
					// returns true; result 2 makes the caller clear its bookmark flag.
					if(Database.deleteBookmark(this,article.getId())){
						item.setIcon(R.drawable.unstar);
						article.setBookmarked(false);
						this.setResult(2);
					}
				}else{
					// On a successful insert the caller gets result 1 and marks the article as
					// bookmarked.
					if(Database.insertBookmark(this,article.getId())){
						item.setIcon(R.drawable.star);
						article.setBookmarked(true);
						this.setResult(1);
					}
				}
				break;
		}
		return true;
	}
}
