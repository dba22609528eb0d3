/*
 * Keeps one repeating alarm that starts DownloadService, rebuilt each time any broadcast reaches
 * this receiver.
 */
package gr.tallevex.eyc2014.database;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Schedules DownloadService to run twice a day. Home sends it a broadcast on every start and
 * the system after a reboot; the new alarm replaces the one set before.
 */
public class Rescheduler extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Request code 0 and the same target intent give back the same PendingIntent every time,
		// so setting the alarm again replaces the earlier one instead of adding a second.
		PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, DownloadService.class), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME counts from boot and does not wake the device. The first run comes half
		// a day after this broadcast.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_DAY,
				AlarmManager.INTERVAL_HALF_DAY, pi);
	}
}
