/*
 * Background work that restarts the step-tracking service when it is not running. If starting it
 * throws and the service is still down, it posts a notification asking the user to reopen the app.
 * The notification channel is named after the selected walk when that lookup succeeds, and tapping
 * the notification opens LoadingActivity.
 */
package com.alnedor.walktoandroid;

import androidx.preference.PreferenceManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.walks.AppStorage;
import app.walks.StepTracker;

public class PedometerWorker extends Worker
{

	// constructor
	public PedometerWorker(Context context, WorkerParameters workerParams) {
	   super(context, workerParams);
	}

	/**
	 * Builds and posts a low-importance notification; any failure is printed and appended to the
	 * activity log instead of being thrown.
	 */
	public static void showNotification(Context context) {
		try {
			NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			//Create the NotificationChannel, but only on API 26+ because
			//the NotificationChannel class is new and not in the support library
			String channelName = "" + AppStorage.getAppName();
			try {
				// The channel name stays the bare app name when the lookup of the selected walk
				// throws.
				String walkId = PreferenceManager.getDefaultSharedPreferences(context).getString("selectedWalkID", "");
				channelName = "Walk To " + AppStorage.getDatabase(context).getWalk(walkId).name;
			} catch (Exception e) {

			}
			String channelId = "Walk To-02";

			// Notification channels exist only from API 26; on older versions the builder's
			// channel id is ignored.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				int importance = NotificationManager.IMPORTANCE_LOW;
				NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
				mNotificationManager.createNotificationChannel(notificationChannel);
			}
			String contentTitle = "Phone closed pedometer";
			String contentText = "Reopen " + AppStorage.getAppName() + " to work towards your next waypoint!";
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
			mBuilder.setAutoCancel(true)
			       .setSmallIcon(R.mipmap.icon_3)
				   .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_3))
			       .setContentTitle(contentTitle)
			       .setContentText(contentText);

			Intent intent = new Intent(context, LoadingActivity.class);
			int requestCode = 6759;
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addNextIntent(intent);
			// FLAG_IMMUTABLE is added from API 23, where it exists; FLAG_UPDATE_CURRENT refreshes
			// any existing pending intent with the same request code.
			PendingIntent pendingIntent = stackBuilder.getPendingIntent( requestCode, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(pendingIntent);
			// With a fixed id, each call replaces the previous notification instead of adding
			// another.
			mNotificationManager.notify(0x1, mBuilder.build());
		}
		catch (Exception e) {
			e.printStackTrace();
			StepTracker.ActivityLog.appendLog("Notification failed: " + e.getMessage(), context);
		}
	}

	/**
	 * Always reports success, so WorkManager does not retry this run even when starting the
	 * service failed.
	 */
	@Override
	public ListenableWorker.Result doWork() {
		boolean isRunning = WalkActivity.isServiceRunning(TrackingService.class, getApplicationContext());
		if (!isRunning) {
			try {
				StepTracker.startServiceCompat(getApplicationContext());
			}
			catch (Exception e) {
				// The service is checked again after a failed start, so the notification appears
				// only if it is still not running.
				if (!WalkActivity.isServiceRunning(TrackingService.class, getApplicationContext()))
					showNotification(getApplicationContext());
			}

		}




		// Indicate whether the work finished successfully with the Result
		return ListenableWorker.Result.success();
	}

}
