/*
 * Moves the main looper's clock with idleFor, so no real time passes. The tests check the warning
 * dialog, its falling count, the closing of the activity, and restarts by a touch or by OK. Each
 * test starts from its own launch.
 */
package com.branerix.mpc.mscm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;

import com.branerix.mscm.observer.SessionTimeoutObserver;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The session countdown of MainActivity as started, timed from config.xml's SessionTimeout.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTimeoutTest {

	/**
	 * Must equal config.xml's SessionTimeout, since every wait below is an offset from it.
	 */
	private static final Duration SESSION = Duration.ofMinutes(15);

	private MainActivity activity;

	@Before
	public void launch() throws Exception {
		// Each launch sets the timer and restarts the one shared countdown.
		activity = new CordovaHost().activity;
	}

	private static void wait(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	/** The seconds left that the warning shows. */
	private int secondsShown(AlertDialog dialog) {
		String message = shadowOf(dialog).getMessage().toString();
		for (int seconds = 0; seconds <= 30; seconds++) {
			if (message.equals(activity.getString(R.string.your_session_will_timeout_in_x_seconds, seconds))) {
				return seconds;
			}
		}
		throw new AssertionError(message);
	}

	@Test
	public void warnsBeforeTheEndCountsDownAndThenClosesTheActivity() {
		// At 14:29 there is no warning yet; three seconds later, with about 28 seconds left, it
		// shows, and the test asks only for fewer than 30.
		wait(SESSION.minusSeconds(31));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		wait(Duration.ofSeconds(3));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.button_ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		int secondsLeft = secondsShown(dialog);
		assertTrue(secondsLeft < 30);

		// Five more seconds must lower the shown count by exactly five.
		wait(Duration.ofSeconds(5));
		assertEquals(secondsLeft - 5, secondsShown(dialog));
		assertFalse(activity.isFinishing());

		// At about 15:02 the end has passed and the activity is finishing.
		wait(Duration.ofSeconds(25));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aNewTimeoutAppliesToTheRunningCountdown() {
		// A one-minute timer set after launch, with no reset, still brings the warning by 35
		// seconds.
		SessionTimeoutObserver.setTimer(Duration.ofMinutes(1).toMillis());

		wait(Duration.ofSeconds(35));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aTouchRestartsTheCountdown() {
		wait(SESSION.minusMinutes(1));
		// dispatchTouchEvent calls onUserInteraction, which resets the countdown at 14:00.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));

		// 14:50 would fall inside the old countdown's warning, but it is only 50 seconds into the
		// new one.
		wait(Duration.ofSeconds(50));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void okOnTheWarningRestartsTheCountdown() {
		wait(SESSION.minusSeconds(20));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Thirty more seconds passes the old end at 15:10, yet the restarted countdown has neither
		// closed the activity nor kept the dialog up.
		wait(Duration.ofSeconds(30));
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}
}
