/*
 * Checks for new content in the background on an IntentService worker thread when the device is
 * online. It posts a notification that opens Home only when ContentFetcher.fetchNewContent reports
 * true.
 */
package gr.tallevex.eyc2014.database;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import gr.tallevex.eyc2014.R;
import gr.tallevex.eyc2014.home.Home;
import gr.tallevex.eyc2014.utils.ContentFetcher;
import gr.tallevex.eyc2014.utils.Utils;

/**
 * Service used to download new content. New content is notified to the user
 * through {@code Notification}s.
 *
 */
public class DownloadService extends IntentService {
	
	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// The fetch runs only when online. Any exception is printed and dropped, so a failed
			// run posts nothing.
			if(Utils.connectedToInternet(getApplicationContext()) && ContentFetcher.fetchNewContent(getApplicationContext(), null)) notifyUser();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void notifyUser() {
		// Create Notification to inform user for update
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(getResources().getString(R.string.updated))
        .setContentText(getResources().getString(R.string.updated_long))
        .setAutoCancel(true);
		
		Intent intent = new Intent(this, Home.class);
		PendingIntent pi = PendingIntent.getActivity(this , 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		mBuilder.setContentIntent(pi);
		NotificationManager mNotificationManager =
			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 replaces any earlier update notification. FLAG_CANCEL_CURRENT replaces
		// the earlier PendingIntent, and setAutoCancel removes the notification once it is tapped.
		mNotificationManager.notify(0, mBuilder.build());
	}
}
