/*
 * Contract for a subject that keeps observers and sends them timer state strings.
 */
package com.branerix.mscm.observer;

public interface TimeoutObservable {
	public void registerObserver(Observer observer);

	public void removeObserver(Observer observer);

	public void notifyObservers(String state);

}
