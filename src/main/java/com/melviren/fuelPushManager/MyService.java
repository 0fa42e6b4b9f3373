/*
 * Runs a once-per-second countdown service that keeps six timers in the "TimeToNotify" shared
 * preferences and posts a notification as each one passes zero. onCreate posts the first tick on a
 * Handler. Each tick runs updateTime, which loads the counters on the first tick after a start,
 * decrements them, writes them back and calls showPush for any that just crossed zero. It then
 * either reposts itself or stops the service. The static flags are shared with other code:
 * StopService makes the next tick clear every counter and stop, and isServiceActive records
 * whether the counters have been loaded.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {
	public static String EnergyText;
	public static String ReminderText;
	public final String PackageName = "com.gs.alcatrazprison.escapemission";

	public MyService() {
	}

	/**
	 * Constructed with no Looper argument, so it binds to the thread that creates the service, the
	 * main thread, and every tick runs there.
	 */
	private final Handler mHandler = new Handler();

	public static boolean isServiceActive = false;
	public static boolean StopService = false;

	@Override
	public void onCreate() {
		super.onCreate();
		isServiceActive = false;
		StopService = false;

		// Clears any tick still queued on this handler before posting the first one, so only one
		// chain of ticks runs.
		stopTimer();
		Log.e("", " Service Start");
		mHandler.postDelayed(mUpdateTime, 1000);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start makes the next tick read the stored counters again, so a timer the game has just set counts.
		isServiceActive = false;
		// START_STICKY: the system recreates the service after killing it, and onCreate
		// then starts a fresh tick chain.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// A stopped service posts no further tick, so a new one runs the only tick chain.
		stopTimer();
		super.onDestroy();
	}

	/**
	 * Live countdowns: energyPushTimeLeft is in milliseconds and drops 1000 per tick, while the
	 * other five drop 1 per tick and so count seconds.
	 */
	int energyPushTimeLeft, reminderTimeLeft, healthTimeLeft, dailyTimeLeft, weaklyTimeLeft, monthlyTimeLeft;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	Runnable mUpdateTime = new Runnable() {
		public void run() {
			// Any exception thrown during a tick stops the service instead of rescheduling, which
			// ends the tick chain.
			try {
				updateTime();
			} catch (Exception e) {
				stopSelf();
			}
		}
	};

	void updateTime() {
		Log.e("", " timer started ");
		if (StopService) {
			mHandler.removeCallbacks(mUpdateTime);
			Log.e("", " pause service called");
			// Writes 0 for every counter so that nothing is resumed on the next start; each commit
			// writes synchronously before the service stops.
			final SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("TimeToNotify", MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", 0);
			prefEditor.commit();
			prefEditor.putInt("ReminderCallDuration", 0);
			prefEditor.commit();
			prefEditor.putInt("healthTimer", 0);
			prefEditor.commit();
			prefEditor.putInt("dailyLeaderBoardTimer", 0);
			prefEditor.commit();
			prefEditor.putInt("weaklyLeaderBoardTimer", 0);
			prefEditor.commit();
			prefEditor.putInt("MonthlyLeaderBoardTimer", 0);
			prefEditor.commit();

			isServiceActive = false;

			stopSelf();
		} else {
			// Counters are read from preferences only on the first tick after each start. After that
			// the fields hold the live values, and each tick writes them back so a restarted
			// service resumes from them.
			if (!isServiceActive) {
				isServiceActive = true;
				final SharedPreferences settings = getSharedPreferences(
						"TimeToNotify", MODE_PRIVATE);
				int energyPushTime = settings.getInt("TimeInMilis", 0);
				Log.e("", " energyPushTime = " + energyPushTime);

				int timeReminder = settings
						.getInt("ReminderCallDuration", 0);
				Log.e("", " timeReminder = " + timeReminder);

				this.energyPushTimeLeft = energyPushTime;
				this.reminderTimeLeft = timeReminder;

				this.healthTimeLeft = settings.getInt("healthTimer", 0);
				this.dailyTimeLeft = settings.getInt("dailyLeaderBoardTimer", 0);
				this.weaklyTimeLeft = settings
						.getInt("weaklyLeaderBoardTimer", 0);
				this.monthlyTimeLeft = settings.getInt(
						"MonthlyLeaderBoardTimer", 0);
			}
			// Example: 2500 stored gives 1500, then 500, then -500, which fires the energy push
			// below; the next tick gives -1500, which falls outside the window, so the push shows
			// only once.
			energyPushTimeLeft = energyPushTimeLeft - 1000;
			Log.e("", "" + energyPushTimeLeft);

			final SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("TimeToNotify", MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
			prefEditor.commit();

			// Time for Reminder Call
			reminderTimeLeft--;
			Log.e("", "" + reminderTimeLeft);

			prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
			prefEditor.commit();

			// Health Timer
			healthTimeLeft--;
			Log.e("Health Time Left", "" + healthTimeLeft);

			prefEditor.putInt("healthTimer", healthTimeLeft);
			prefEditor.commit();

			// Daily Leader Board Timer
			dailyTimeLeft--;
			Log.e("Daily Time Left", "" + dailyTimeLeft);

			prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
			prefEditor.commit();

			// Weekly Leader Board Timer
			weaklyTimeLeft--;
			Log.e("Weekly Time Left", "" + weaklyTimeLeft);

			prefEditor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft);
			prefEditor.commit();

			// Monthly Leader Board Timer
			monthlyTimeLeft--;
			Log.e("Monthly Time Left", "" + monthlyTimeLeft);

			prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
			prefEditor.commit();

			if (energyPushTimeLeft < 0 && energyPushTimeLeft >= -1000) {
				// Push Due
				showPush("Energy is Full",
						"Your energy is full.Its time to get your friend escape from Alkatraz.",
						1);
			}

			// The one-second counters use a window of exactly one value: a stored 2 becomes 1,
			// then 0, then -1, which fires here, and -2 or lower fires nothing.
			if (reminderTimeLeft < 0 && reminderTimeLeft >= -1) {
				// Push Due
				showPush("Come Back!",
						"Your friend is waiting for you. Lets get him escape.",
						2);
			}

			if (healthTimeLeft < 0 && healthTimeLeft >= -1) {
				// Push Due
				showPush("Your purchase is complete",
						"Your purchase is complete", 3);
			}

			if (dailyTimeLeft < 0 && dailyTimeLeft >= -1) {
				// Push Due
				showPush("Your upgrade is complete",
						"Your upgrade is complete", 4);
			}

			if (weaklyTimeLeft < 0 && weaklyTimeLeft >= -1) {
				// Push Due
				showPush("Weekly competition has ended",
						"Click to Claim Your Rewards", 5);
			}

			if (monthlyTimeLeft < 0 && monthlyTimeLeft >= -1) {
				// Push Due
				showPush("Monthly competition has ended",
						"Click to Claim Your Rewards", 6);
			}

			// Stops only once every counter is past its firing window, so each due push has been
			// shown first; otherwise the next tick is scheduled one second later.
			if (monthlyTimeLeft < -1 && weaklyTimeLeft < -1
					&& dailyTimeLeft < -1 && healthTimeLeft < -1
					&& reminderTimeLeft < -1 && energyPushTimeLeft < -1000) {
				Log.e("", " Stopping Service ");
				stopSelf();
			} else {
				mHandler.postDelayed(mUpdateTime, 1000);
			}
		}
	}

	/**
	 * Posts a notification that opens the launch activity of the package in PackageName. The id is
	 * both the PendingIntent request code and the notification id, so each of the six kinds
	 * replaces its own earlier notice without overwriting the intents of the others.
	 */
	void showPush(CharSequence title, CharSequence disc, int id) {
		Log.e("showPush", title.toString());

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Resources res = this.getResources();
		int icon = 0;

		try {
			// Uses that package's app icon; if the package is not installed, falls back to a
			// drawable named app_icon looked up in that package.
			icon = this.getPackageManager().getApplicationInfo(
					"com.gs.alcatrazprison.escapemission",
					0).icon;
		} catch (PackageManager.NameNotFoundException e1) {
			icon = res.getIdentifier("app_icon", "drawable",
					"com.gs.alcatrazprison.escapemission");
			e1.printStackTrace();
		}

		Notification notification = new Notification(icon, title,
				System.currentTimeMillis());
		Intent notificationIntent = this.getPackageManager()
				.getLaunchIntentForPackage(PackageName);

		PendingIntent intent = PendingIntent.getActivity(this, id,
				notificationIntent, 0);
		notification.setLatestEventInfo(this, title, disc, intent);
		// notification settings like auto-cancel, sound and vibrate
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		if (mNotificationManager != null) {
			mNotificationManager.notify(id, notification);
		}

	}

	/**
	 * Drops any queued tick; a tick that is already running still reposts itself at its end unless
	 * it stops the service.
	 */
	public void stopTimer() {
		try {
			mHandler.removeCallbacks(mUpdateTime);
		} catch (Exception E) {

		}
	}
}
