package com.branerix.mscm.observer;

/**
 * Receives state strings such as RESET_TIMER or STOP_TIMER; SessionTimeoutObserver ignores any
 * other value.
 */
public interface Observer {

	//Method to update the observer, used by subject 
	public void update(String state);

}
