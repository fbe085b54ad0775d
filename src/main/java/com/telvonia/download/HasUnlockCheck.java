/*
 * Declares one yes-or-no query, isUnlocked, for types reporting an unlocked state.
 */
package com.telvonia.download;

public interface HasUnlockCheck {
    public boolean isUnlocked();
}
