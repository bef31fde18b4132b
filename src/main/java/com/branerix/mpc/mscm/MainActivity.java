package com.branerix.mpc.mscm;

import android.os.Bundle;

import com.branerix.mscm.observer.Observer;
import com.branerix.mscm.observer.SessionTimeoutObserver;
import com.branerix.mscm.observer.TimeoutObservable;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: hosts the web view and times the session, reset by each user interaction.
 */
public class MainActivity extends CordovaActivity implements TimeoutObservable {

	private final List<Observer> observers = new ArrayList<Observer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Milliseconds from config.xml; without the preference no countdown runs.
		SessionTimeoutObserver.setTimer((long) preferences.getInteger("SessionTimeout", 0));
		registerObserver(SessionTimeoutObserver.getInstance(this));
		notifyObservers(SessionTimeoutObserver.RESET_TIMER);

		// Set by <content src="index.html" /> in config.xml
		loadUrl(launchUrl);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		notifyObservers(SessionTimeoutObserver.RESET_TIMER);
	}

	@Override
	public void onDestroy() {
		notifyObservers(SessionTimeoutObserver.STOP_TIMER);
		super.onDestroy();
	}

	@Override
	public void registerObserver(Observer observer) {
		observers.add(observer);
	}

	@Override
	public void removeObserver(Observer observer) {
		observers.remove(observer);
	}

	@Override
	public void notifyObservers(String state) {
		for (Observer observer : observers) {
			observer.update(state);
		}
	}
}
