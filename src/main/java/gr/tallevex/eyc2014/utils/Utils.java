package gr.tallevex.eyc2014.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import gr.tallevex.eyc2014.R;

public class Utils {

	//Webservice urls
	public static final String PATH_CATEGORIES = "http://events.example/Site/api/categories/";
	public static final String PATH_PRODUCTS = "http://events.example/Site/api/products/";
	
	//IDS that for each category on the database
	public static final String NEWS = "6";
	public static final String EVENTS = "9";
	
	//intent object IDs
	public static final String EXTRA_ARTICLE = "article";
	public static final String EXTRA_DOC = "doc";
	public static final String EXTRA_CATEGORY = "category";
	public static final String EXTRA_POSITION = "pos";
	public static final String EXTRA_IMG_ID = "image";
	
	//Preference IDs
	public static final String LANGUAGE_PREF = "language";
	public static final String FIRST_RUN_PREF = "firstRun";
	public static final String ANIMATION_PREF = "animation";
	
	//Showcase IDs
	public static final String SHOWCASED_HOME = "showHome";
	public static final String SHOWCASED_GRID = "showGrid";
	public static final String SHOWCASED_ARTICLE = "showArticle";
	public static final float SHOWCASE_SCALE = 0.5f;
	
	//current set language
	public static int LANGUAGE_CURRENT = Utils.LANGUAGE_EN;
	//Languages available
	public static final int LANGUAGE_EN = 1;
	public static final int LANGUAGE_EL = 2;
	
	//Interface used by both fetchDocument and fetchBitmap to return the fetched object to the calling Activity
	public interface AsyncTaskCallback<T> {
		void onTaskComplete(T result, String urlLink);
	}
	
	//Method to check if there is a connection to the internet available
	public static boolean connectedToInternet(Context c) {
		ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, hence the null check before
		// isConnected.
		return (activeNetwork != null && activeNetwork.isConnected());
	}

	//Connection errors popup, pops up when the internet is down or when the publishing server is down
	public static void showConnectionErrorPopup(final Activity act, final boolean firstRun) {
		final AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(act).create();
		final Resources res = act.getResources();
		alertDialog.setTitle(res.getString(R.string.connection_error)); 
		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, res.getString(R.string.retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Retry checks connectivity first. If still offline, a new popup is shown, since
				// pressing the button has already closed this one.
				if(Utils.connectedToInternet(act)) {
					alertDialog.dismiss();
					Toast.makeText(act, res.getString(R.string.connected), Toast.LENGTH_SHORT).show();
					//Firstrun refers to the app's first use after install
					if(firstRun) {
						//re-launch the activity to run the first-run fetch again
						Intent i = act.getIntent();
						// Reusing the original intent keeps its extras for the relaunched
						// activity.
						act.finish();
						act.startActivity(i);
					}
				}
				else {
					Utils.showConnectionErrorPopup(act, firstRun);
				}
			}
		});
		// Outside first run, the dialog stays cancelable and offers only Retry.
		if(firstRun) {
			//On first run the user can only exit the app since no data is available
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(R.string.exit), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					act.finish();
				}
			});
			alertDialog.setMessage(res.getString(R.string.try_again_later_first_run));
			// Not cancelable, so Back cannot dismiss it while no data exists; the user must retry
			// or exit.
			alertDialog.setCancelable(false);
		}	
		else {
			alertDialog.setMessage(res.getString(R.string.try_again_later));
		}
		alertDialog.show();
	}
	
	//Get device/tablet screen width
	@SuppressWarnings("deprecation")
	public static int getScreenWidth(Activity act) {
		// Display.getWidth is deprecated, hence the suppression. It gives the width in pixels for
		// the current orientation.
		return act.getWindowManager().getDefaultDisplay().getWidth();
	}
}
