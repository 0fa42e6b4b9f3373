/*
 * Drives MyService under Robolectric the way the game would: it registers the game's package and
 * commits six integer counters to the TimeToNotify preferences. It then creates and starts the
 * service and advances the main looper one second at a time. After each second it prints every
 * notification for ids 1 to 6 that it has not seen yet, and the package that tapping it opens.
 * MyServiceTest imports these static helpers.
 */
package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The game's part, played on Robolectric, which stands in for Android: it installs the game, writes its six counters,
 * starts MyService and lets the seconds pass, printing each push. Not a *Test, so `mvn test` leaves it out; run it as
 * mvn -q test -Dtest=GameExample -Dtimers=2500,1,2,3,4,5 [-DstopAfter=N]
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	/**
	 * Index i of every counters array is written to and read from KEYS[i], so callers pass the six
	 * values in this order.
	 */
	static final String[] KEYS = { "TimeInMilis", "ReminderCallDuration", "healthTimer",
			"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer" };
	static final int GAME_ICON = android.R.drawable.sym_def_app_icon;

	/** Installs the game's package with its app icon and a launcher activity. */
	static void installGame(String game) {
		PackageInfo info = new PackageInfo();
		info.packageName = game;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = game;
		info.applicationInfo.icon = GAME_ICON;
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packageManager.installPackage(info);
		ComponentName launcher = new ComponentName(game, game + ".GameActivity");
		packageManager.addActivityIfNotPresent(launcher);
		// The MAIN action with the LAUNCHER category makes GameActivity the package's launcher
		// entry, so a launcher query for the package resolves to it.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(launcher, filter);
	}

	static SharedPreferences timers() {
		// The service counts down in this same preferences file, so the tests read it after each
		// tick to see the stored counters.
		return RuntimeEnvironment.getApplication().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
	}

	/** Does what the game does: installs it (or not), writes the counters and starts the service. */
	static ServiceController<MyService> start(boolean gameInstalled, int... counters) {
		ServiceController<MyService> controller = Robolectric.buildService(MyService.class);
		if (gameInstalled) {
			// get() builds the instance before create(), so its PackageName field can be read to
			// install the matching package first.
			installGame(controller.get().PackageName);
		}
		SharedPreferences.Editor editor = timers().edit();
		for (int i = 0; i < KEYS.length; i++) {
			editor.putInt(KEYS[i], counters[i]);
		}
		// commit() writes synchronously, so the counters are in place before create() and
		// startCommand() run below.
		editor.commit();
		return controller.create().startCommand(0, 1);
	}

	static void passSeconds(int seconds) {
		// Advances the main looper's clock and runs every task that falls due within it; the
		// service's per-second ticks run there.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static Notification push(int id) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(id);
	}

	/** The ids 1 to 6 whose push is new since the last call; seen keeps the last push of each id. */
	static List<Integer> newPushes(Notification[] seen) {
		List<Integer> ids = new ArrayList<>();
		for (int id = 1; id <= 6; id++) {
			Notification push = push(id);
			// Compared by reference, so the object already kept in seen is not reported again.
			if (push != null && push != seen[id]) {
				seen[id] = push;
				ids.add(id);
			}
		}
		return ids;
	}

	static boolean stoppedBySelf(ServiceController<MyService> service) {
		return shadowOf(service.get()).isStoppedBySelf();
	}

	static String opens(Notification push) {
		// The package of the component in the PendingIntent's saved Intent, which is the app that
		// a tap on the push launches.
		return shadowOf(push.contentIntent).getSavedIntent().getComponent().getPackageName();
	}

	@Test
	public void play() {
		// Each comma-separated value is trimmed; fewer than six values throws
		// ArrayIndexOutOfBoundsException below.
		String[] given = System.getProperty("timers", "2500,1,2,3,4,5").split(",");
		int[] counters = new int[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			counters[i] = Integer.parseInt(given[i].trim());
		}
		// The default of -1 never equals a loop second, so StopService is not set unless stopAfter
		// is given.
		int stopAfter = Integer.parseInt(System.getProperty("stopAfter", "-1"));
		ServiceController<MyService> service = start(true, counters);
		Notification[] seen = new Notification[7];
		// Ends after an hour of simulated time, or as soon as the service has stopped itself.
		for (int second = 1; second <= 3600 && !stoppedBySelf(service); second++) {
			passSeconds(1);
			for (int id : newPushes(seen)) {
				Notification push = seen[id];
				System.out.println(second + " s: push " + id + " \"" + push.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ "\": " + push.extras.getCharSequence(Notification.EXTRA_TEXT) + " (opens " + opens(push) + ")");
			}
			if (second == stopAfter) {
				System.out.println(second + " s: the game sets StopService");
				// StopService is a static field, so the running instance sees it on its next tick.
				MyService.StopService = true;
			}
		}
		for (String key : KEYS) {
			System.out.println(key + " = " + timers().getInt(key, 0));
		}
		System.out.println("service stopped itself: " + stoppedBySelf(service));
	}
}
