/*
 * Checks MyService's countdown through the GameExample helpers. Each test commits six counters,
 * starts the service and advances the simulated clock by whole seconds. It then compares the
 * stored counters, the posted notifications or the stopped state with expected values. As the
 * expected arrays show, each tick takes 1000 off the first counter and 1 off each of the others.
 */
package com.melviren.fuelPushManager;

import static com.melviren.fuelPushManager.GameExample.KEYS;
import static com.melviren.fuelPushManager.GameExample.newPushes;
import static com.melviren.fuelPushManager.GameExample.opens;
import static com.melviren.fuelPushManager.GameExample.passSeconds;
import static com.melviren.fuelPushManager.GameExample.push;
import static com.melviren.fuelPushManager.GameExample.start;
import static com.melviren.fuelPushManager.GameExample.stoppedBySelf;
import static com.melviren.fuelPushManager.GameExample.timers;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	/**
	 * A missing key reads as 42, so an unwritten counter cannot pass for one that was reset to 0.
	 */
	static int[] stored() {
		int[] counters = new int[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			counters[i] = timers().getInt(KEYS[i], 42);
		}
		return counters;
	}

	@Test
	public void countsDownEachSecondAndARecreatedServiceGoesOnFromTheStoredCounters() {
		ServiceController<MyService> service = start(true, 5000, 10, 20, 30, 40, 50);
		passSeconds(2);
		assertArrayEquals(new int[] { 3000, 8, 18, 28, 38, 48 }, stored());

		service.get().stopTimer(); // Android kills the service, then recreates it
		// The new instance, with start id 2, goes on from the stored 3000 and 8 rather than from
		// the values first written.
		service = Robolectric.buildService(MyService.class).create().startCommand(0, 2);
		passSeconds(1);
		assertArrayEquals(new int[] { 2000, 7, 17, 27, 37, 47 }, stored());

		timers().edit().putInt("healthTimer", 90).commit(); // the game sets a timer anew and starts the service again
		// The recreated controller is started again, and it picks up the 90 written above.
		service.startCommand(0, 3);
		passSeconds(1);
		service.destroy(); // the game stops the service, then starts it again
		Robolectric.buildService(MyService.class).create().startCommand(0, 4);
		passSeconds(1);
		// Two more ticks ran across the restart: 2000 - 2*1000 = 0, 7 - 2 = 5, and the rewritten
		// 90 - 2 = 88.
		assertArrayEquals(new int[] { 0, 5, 88, 25, 35, 45 }, stored());
	}

	@Test
	public void postsEachPushOnceAtItsSecondOpeningTheGame() {
		ServiceController<MyService> service = start(true, 2500, 1, 2, 3, 4, 5);
		String[] titles = { null, "Energy is Full", "Come Back!", "Your purchase is complete",
				"Your upgrade is complete", "Weekly competition has ended", "Monthly competition has ended" };
		int[] postedAt = new int[7];
		Notification[] seen = new Notification[7];
		for (int second = 1; second <= 9; second++) {
			passSeconds(1);
			for (int id : newPushes(seen)) {
				assertEquals("push " + id + " posted again", 0, postedAt[id]);
				postedAt[id] = second;
			}
		}
		// Each push lands on the second its counter goes below zero. For id 1 that is 2500, 1500,
		// 500, then -500 at second 3; for id 2 it is 1, 0, then -1 at second 2. Slot 0 is unused.
		assertArrayEquals(new int[] { 0, 3, 2, 3, 4, 5, 6 }, postedAt);
		for (int id = 1; id <= 6; id++) {
			Notification push = seen[id];
			assertEquals(titles[id], push.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals(GameExample.GAME_ICON, push.icon);
			assertEquals(service.get().PackageName, opens(push));
			// Masked, because other flags may also be set.
			assertEquals(Notification.FLAG_AUTO_CANCEL, push.flags & Notification.FLAG_AUTO_CANCEL);
			// Exact match: sound and vibration, and nothing else.
			assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, push.defaults);
		}
	}

	@Test
	public void stopsOnRequestWithEveryCounterZero() {
		ServiceController<MyService> service = start(true, 60000, 100, 100, 100, 100, 100);
		passSeconds(2);
		MyService.StopService = true;
		passSeconds(1);
		// new int[6] is all zeros, so a stop request resets every counter rather than just halting
		// the countdown.
		assertArrayEquals(new int[6], stored());
		assertFalse(MyService.isServiceActive);
		assertTrue(stoppedBySelf(service));
		// ZERO means nothing is queued on the main looper, so no further tick will fire.
		assertEquals("a tick is still pending", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void stopsOnlyWhenEveryCounterIsPastItsWindow() {
		ServiceController<MyService> service = start(true, 0, 0, 0, 0, 0, 0);
		passSeconds(1);
		assertFalse(stoppedBySelf(service));
		passSeconds(1);
		assertTrue(stoppedBySelf(service));
		passSeconds(3);
		// Five seconds passed but only two ticks ran (0, -1000, -2000 and 0, -1, -2), so no tick
		// follows the self-stop.
		assertArrayEquals(new int[] { -2000, -2, -2, -2, -2, -2 }, stored());
	}

	@Test
	public void postsADuePushWhenTheGameIsNotInstalled() {
		// The ReminderCallDuration counter starts at 0 and reaches -1 on the first tick, so push 2
		// is posted even with no package installed.
		start(false, 60000, 0, 100, 100, 100, 100);
		passSeconds(1);
		assertNotNull(push(2));
	}
}
