/*
 * Robolectric tests that drive MainActivity and Tick together. Setup launches the screen, takes
 * the service intent it asked for, and builds Tick from that intent. Helpers fill the fields,
 * click the buttons and advance the paused main looper's clock so Tick's scheduled ticks run.
 * Assertions read the clock text, foreground notification 678, generated tones and BOX_CUENTA
 * broadcasts.
 */
package com.cyreren.relojboxeo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> screen;
	private MainActivity activity;
	private ServiceController<Tick> tickController;
	private Tick tick;
	private Intent asked;

	@Before
	public void launch() {
		// Every media source gets a 1000 ms duration and no preparation delay, so a sound Tick
		// starts is still playing when the test checks it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		activity = screen.get();
		asked = shadowOf(activity).getNextStartedService();
		// Robolectric only records startService, so the test creates and starts Tick itself from
		// the recorded intent.
		tickController = Robolectric.buildService(Tick.class, asked).create().startCommand(0, 1);
		tick = tickController.get();
	}

	private void start(String actividad, String descanso, String programa) {
		((EditText) activity.findViewById(R.id.actividad)).setText(actividad);
		((EditText) activity.findViewById(R.id.descanso)).setText(descanso);
		((EditText) activity.findViewById(R.id.programa)).setText(programa);
		activity.findViewById(R.id.start).performClick();
		// Idling for zero time runs the pending broadcast delivery before the caller asserts.
		run(0);
	}

	private void stop() {
		activity.findViewById(R.id.stop).performClick();
		run(0);
	}

	private void run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String clock() {
		return ((TextView) activity.findViewById(R.id.tiempo)).getText().toString();
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(678);
	}

	// title|text of the foreground notification
	private String notice() {
		Bundle extras = notification().extras;
		return extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	private int tones() {
		return ShadowToneGenerator.getPlayedTones().size();
	}

	private long cuentas() {
		// This counts every BOX_CUENTA sent since setup, so callers compare before and after
		// values.
		return shadowOf(activity.getApplication()).getBroadcastIntents().stream()
				.filter(sent -> "BOX_CUENTA".equals(sent.getAction())).count();
	}

	@Test
	public void startsTickWhoseNotificationOpensTheScreen() {
		assertEquals(Tick.class.getName(), asked.getComponent().getClassName());
		assertEquals(678, shadowOf(tick).getLastForegroundNotificationId());
		assertEquals("Reloj Boxeo|null", notice());
		Intent opens = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void boxingRoundsCountDownRestAndStartAgain() {
		// A 120 s round with a 30 s rest. The clock reads 01:58 at 1 s and 00:10 at 109 s, when
		// the ten-second sound plays. It reads 00:00 with the bell at 119 s, and the rest shows 10
		// at 139.1 s and 00 at 149 s. A new round reads 01:58 at 150 s. No generated tones are
		// used.
		start("120", "30", "1");
		assertTrue(tick.player_tono.isPlaying());
		run(1000);
		assertEquals("01:58", clock());
		assertEquals("Reloj Boxeo|01:58", notice());
		run(108000);
		assertEquals("00:10", clock());
		assertTrue(tick.player_ten.isPlaying());
		run(10000);
		assertEquals("00:00", clock());
		assertTrue(tick.player_tono.isPlaying());
		run(20100);
		assertEquals("10", clock());
		assertEquals("Reloj Boxeo-Descanso|10", notice());
		assertTrue(tick.player_ten.isPlaying());
		run(9900);
		assertEquals("00", clock());
		assertTrue(tick.player_tono.isPlaying());
		run(1000);
		assertEquals("Reloj Boxeo|01:58", notice());
		assertEquals(0, tones());
	}

	@Test
	public void intervalRoundsCountUpToActividadOverSixty() {
		// 1200 / 60 gives a 20 s round that counts 01 to 20 with a tone at the end. A 10 s rest
		// counts down to 00 with a third tone, then the next round counts from 01. Restarting with
		// 300 gives 5 s, so the rest shows 10 at 5.1 s.
		start("1200", "10", "4");
		assertEquals(1, tones());
		run(1000);
		assertEquals("01", clock());
		run(19000);
		assertEquals("20", clock());
		assertEquals(2, tones());
		run(10000);
		assertEquals("00", clock());
		assertEquals("Reloj Boxeo-Descanso|00", notice());
		assertEquals(3, tones());
		run(1000);
		assertEquals("Reloj Boxeo|01", notice());
		start("300", "10", "5");
		run(5100);
		assertEquals("Reloj Boxeo-Descanso|10", notice());
	}

	@Test
	public void countingSoundsEachMinuteHalfOrQuarter() {
		int[] perMinute = {1, 2, 4};
		for (int programa = 7; programa <= 9; programa++) {
			int before = tones();
			long cuentas = cuentas();
			start("0", "0", String.valueOf(programa));
			run(120000);
			assertEquals("02:00", clock());
			// For example, programa 8 over 120 s gives 1 start tone plus 2 × 2 = 5 tones and 4
			// counts.
			assertEquals(1 + 2 * perMinute[programa - 7], tones() - before);
			assertEquals(2 * perMinute[programa - 7], cuentas() - cuentas);
			stop();
		}
	}

	@Test
	public void stopHaltsRoundAndRestThenStartBeginsAfresh() {
		start("120", "30", "1");
		run(5000);
		// Stopping at 5 s freezes the clock at 01:54 and empties the notification text.
		stop();
		run(60000);
		assertEquals("01:54", clock());
		assertEquals("Reloj Boxeo|", notice());
		start("120", "30", "1");
		// This is 124 s in, 4 s into the rest, so the rest reads 25 and stays there after stop.
		run(124000);
		assertEquals("25", clock());
		stop();
		run(60000);
		assertEquals("25", clock());
		assertEquals("Reloj Boxeo|", notice());
		start("120", "30", "1");
		run(1000);
		assertEquals("01:58", clock());
	}

	@Test
	public void leavingForGoodStopsTickButRotationDoesNot() {
		// Recreation is a configuration change and is not finishing, so Tick must keep running.
		screen.recreate();
		assertNull(shadowOf(activity).getNextStoppedService());
		activity = screen.get();
		activity.finish();
		screen.pause().stop().destroy();
		assertEquals(Tick.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		// Destroying Tick must release both players, remove notification 678 and drop its
		// BOX_START receiver.
		tickController.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(tick.player_tono).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(tick.player_ten).getState());
		assertNull(notification());
		assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent("BOX_START")));
		assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent("BOX_TIME")));
	}

	@Test
	public void unknownProgramaAndIdleStopDoNoHarm() {
		stop();
		assertEquals("Reloj Boxeo|", notice());
		// Programa 0 plays only the start tone and never writes the clock.
		start("120", "30", "0");
		run(70000);
		assertEquals(1, tones());
		assertEquals("", clock());
	}

	@Test
	public void restOfAMinuteEnds() {
		start("60", "60", "1");
		run(119000);
		// A full-minute rest ends at 00 and the next round starts at 00:58.
		assertEquals("00", clock());
		run(1000);
		assertEquals("00:58", clock());
	}

	@Test
	public void startDuringRestEndsTheRest() {
		start("60", "30", "1");
		run(70000);
		// The second start comes 10 s into the rest. The fresh round must not be cut short when
		// the old rest would have ended.
		start("60", "30", "1");
		run(1000);
		assertEquals("00:58", clock());
		run(30000);
		assertEquals("00:28", clock());
	}
}
