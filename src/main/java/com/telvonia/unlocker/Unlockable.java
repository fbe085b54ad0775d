/*
 * Application-level callbacks that UnlockActivity calls to switch the app between unlocked and
 * locked states.
 */
package com.telvonia.unlocker;

public interface Unlockable {
	public void unlock();
	public void lock();
}
