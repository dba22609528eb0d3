/*
 * Runs network work off the UI thread in three AsyncTask subclasses, each holding the Activity it
 * was built with. firstRun shows a non-cancelable horizontal progress dialog and calls
 * ContentFetcher.fetchNewContent, which moves the bar through setMaxProgress and
 * incrementProgress; it then clears the first-run preference or shows the retry popup.
 * fetchDocument and fetchBitmap save their first argument and hand the result to the Activity.
 * That Activity must implement Utils.AsyncTaskCallback of the matching type, or the cast fails.
 */
package gr.tallevex.eyc2014.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import gr.tallevex.eyc2014.R;

import java.io.IOException;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class AsyncTasks {

	//AsyncTask implementation with ProgressDialog for fetching initial articles
	public static class firstRun extends AsyncTask<String, Integer, Boolean> {
		
		private ProgressDialog progress;
		private Activity activity;
		
		public firstRun(Activity act) {
			progress = new ProgressDialog(act);
			activity = act;
		}

		protected void onPreExecute() {
			progress.setTitle(R.string.init_title);
			progress.setMessage(activity.getResources().getString(R.string.init_message));
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setCancelable(false);
			progress.show();
		}

		/**
		 * False comes both from a caught exception and from fetchNewContent finding no new IDs;
		 * either way the first-run flag stays set and the retry/exit popup appears.
		 */
		protected void onPostExecute(Boolean success) {
			if (success) {
				PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext())
					.edit()
					.putBoolean(Utils.FIRST_RUN_PREF, false)
					.commit();
			}
			else {
				Utils.showConnectionErrorPopup(activity, true);
			}
			progress.dismiss();
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			Boolean success = false;
			try {
				// Passing this lets fetchNewContent set the bar's maximum to the number of new
				// articles and step it once per article.
				success = ContentFetcher.fetchNewContent(activity, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return success;
		}
		
		/* Prepare the progress bar */
		public void setMaxProgress(int max) {
			progress.setMax(max);
		}
		
		/* Update progress bar */
		public void incrementProgress() {
			progress.incrementProgressBy(1);
		}
	}
	
	//AsyncTask implementation for fetching an xml document from the web
	public static class fetchDocument extends AsyncTask<String, Integer, Document> {
		
		private String sourceUrl;
		private ProgressDialog progress;
		private Activity activity;
		
		public fetchDocument(Activity act) {
			progress = new ProgressDialog(act);
			activity = act;
		}

		protected void onPreExecute() {
			progress.setMessage("Loading...");
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			progress.show();
		}

		protected void onPostExecute(Document doc) {
			if (doc != null) {
				((Utils.AsyncTaskCallback<Document>) activity).onTaskComplete(doc, sourceUrl);
			}
			else {
				Utils.showConnectionErrorPopup(activity, false);
			}
			progress.dismiss();
		}

		@Override
		protected Document doInBackground(String... args) {
			// Stored here and read in onPostExecute, which runs after doInBackground returns, so
			// the callback receives the URL that was fetched.
			sourceUrl = args[0];
			Document doc = null;
			try {
				// A plain IOException, including the 5000 ms timeout, leaves doc null, which leads
				// to the error popup.
				doc = Jsoup.connect(sourceUrl+"?ws_key=YOUR_WS_KEY").timeout(5000).get();
			} catch (HttpStatusException e) {
				e.printStackTrace();
				// An HTTP error status still yields a document made from the message and status
				// code, so the callback receives it instead of the popup being shown.
				doc = Jsoup.parse(e.getMessage()+" : "+e.getStatusCode());
			} catch (IOException e) {
				e.printStackTrace();
			}
			return doc;
		}
	}

	//AsyncTask implementation for fetching a bitmap from the web
	public static class fetchBitmap extends AsyncTask<String, Integer, Bitmap> {
		
		private Activity activity;
		private int width;
		private int height;
		private boolean crop;
		private String sourceUrl;
		
		public fetchBitmap(Activity activity, int width, int height, boolean crop) {
			this.activity = activity;
			this.width = width;
			this.height = height;
			this.crop = crop;
		}

		/**
		 * No null check here: a failed download passes a null bitmap to the callback.
		 */
		protected void onPostExecute(Bitmap bmp) {
			((Utils.AsyncTaskCallback<Bitmap>) activity).onTaskComplete(bmp, sourceUrl);
		}

		@Override
		protected Bitmap doInBackground(String... args) {
			sourceUrl = args[0];
			Bitmap bitmap = null;
			try {
				// args[0] is an image ID that getBitmapByteArray builds into a thumbnail URL; a
				// width or height of 0 leaves out that size. A null array throws at .length and is
				// caught, returning null.
				byte[] imageByteArray = ContentFetcher.getBitmapByteArray(args[0], width, height, crop);
				bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}
	}
}
