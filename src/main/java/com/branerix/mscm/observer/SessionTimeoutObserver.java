/*
 * Counts down an idle session, shows a warning dialog in the last 30 seconds and ends the session
 * when the count reaches zero. getInstance creates the single shared timer and records the
 * activity and resources that onTick and the dialog use; all other state is static. setTimer sets
 * the duration, and resetTimer restarts the count from it. update maps ResetTimer and StopTimer
 * messages onto those calls. Dismissing the dialog restarts the count, so tapping OK extends the
 * session.
 */
package com.branerix.mscm.observer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.util.Log;

import com.branerix.mpc.mscm.R;
import com.branerix.mpc.mscm.comms.SessionTimeoutBroadcastUtility;

import java.util.concurrent.TimeUnit;

public class SessionTimeoutObserver extends CountDownTimer implements Observer {
	
	private static final String DEBUG_TAG = "SessionTimeout";
	public static final String STOP_TIMER = "StopTimer";
	public static final String RESET_TIMER = "ResetTimer";
	private static final long interval = 1000; // 1 sec
	/**
	 * Duration in milliseconds. It stays 0 until setTimer is called, and resetTimer does nothing
	 * while it is 0.
	 */
	private static long startTime;
	private static Observer instance = null;
	private static Activity activity;
	private static AlertDialog alertDialog;
	private static boolean isWarningMsgVisible;
	/**
	 * Set by stopTimer and cleared by resetTimer. The running count is cancelled only at its next
	 * onTick.
	 */
	private static boolean isStopTimer;
	public static final int SECOND_BEFORE_WARNING = 30; // it will prompt 30s


	static Resources res;

	public SessionTimeoutObserver() {
		// The duration is fixed from startTime at construction; setTimer makes a new instance for a
		// new duration.
		super(startTime, interval);
	}
	
	@Override
	public void update(String state) {
		if(state.equals(RESET_TIMER)) {
			resetTimer();
		} else if(state.equals(STOP_TIMER)) {
			stopTimer();
		}
	}

	

	@Override
	public void onTick(long millisUntilFinished) {
		// Conversion truncates, so 29,999 ms gives 29. The warning therefore appears on the first
		// tick with less than 30,000 ms left.
		Long remainingSeconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
		String message = res
				.getString(R.string.your_session_will_timeout_in_x_seconds);

		// stop timer
		if(isStopTimer) {
			((CountDownTimer) SessionTimeoutObserver.getInstance(activity)).cancel();
		}
		
		if (remainingSeconds < SECOND_BEFORE_WARNING && !isWarningMsgVisible) {
			showTimeoutWarningMessage();
		} else if (remainingSeconds < SECOND_BEFORE_WARNING && isWarningMsgVisible) {
			alertDialog.setMessage(String.format(message, remainingSeconds));
		} else if (remainingSeconds >= SECOND_BEFORE_WARNING && isWarningMsgVisible) {
				// Reached when the count was restarted while the dialog was open. Dismissing fires
				// the dismiss listener, which restarts the count again.
				alertDialog.dismiss();
		}
		Log.v(DEBUG_TAG, "remainingSeconds: (MPC) " + remainingSeconds);
	}

	@Override
	public void onFinish() {
		isWarningMsgVisible = false;
		// The count is already over, so this only sets the flag. Ending the session goes to
		// SessionTimeoutBroadcastUtility with the last recorded activity.
		stopTimer();

		SessionTimeoutBroadcastUtility.endSession(activity);
	}

	/**
	 * The activity and resources are overwritten on every call, so the latest caller's activity
	 * hosts the dialog and receives the session end.
	 */
	public static Observer getInstance(Activity appActivity) {
		if (instance == null) {
			synchronized (SessionTimeoutObserver.class) {
				if (instance == null)
					instance = new SessionTimeoutObserver();
			}
		}
		SessionTimeoutObserver.activity = appActivity;
		SessionTimeoutObserver.res = appActivity.getResources();

		return instance;
	}

	public static void showTimeoutWarningMessage() {
		isWarningMsgVisible = true;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Set the Alert Dialog Title
		builder.setTitle(R.string.app_name);
		builder.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		alertDialog = builder.create();
		alertDialog.setMessage(String.format(
				res.getString(R.string.your_session_will_timeout_in_x_seconds),
				SECOND_BEFORE_WARNING));
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				isWarningMsgVisible = false;
				resetTimer();
			}
		});
		alertDialog.show();

	}

	/**
	 * If no instance exists yet, only the duration is stored and resetTimer does nothing, so
	 * counting starts on a later reset after getInstance. The old timer is cancelled before it is
	 * replaced.
	 */
	public static void setTimer(Long milliseconds) {
		Log.v(DEBUG_TAG, "Timer is set to " + milliseconds);
		startTime = milliseconds;
		if (instance != null) {
			((CountDownTimer) instance).cancel();
			instance = new SessionTimeoutObserver();
		}
		resetTimer();
	}

	public static Long getMillisecondsToTimeout() {
		return startTime;
	}

	public static boolean isWarningMsgVisible() {
		return isWarningMsgVisible;
	}
	
	public static  void resetTimer() {
		Log.v(DEBUG_TAG, "Timer is reset");
		// Cancelling before starting restarts a count that is already running from the full
		// startTime.
		if (startTime > 0 && SessionTimeoutObserver.instance != null ) {
			isStopTimer = false;
			((CountDownTimer) SessionTimeoutObserver.getInstance(activity)).cancel();
			((CountDownTimer) SessionTimeoutObserver.getInstance(activity)).start();
		}
		
	}
	
	public static void stopTimer() {
		isStopTimer = true;
	}
}
