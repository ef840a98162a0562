/*
 * Single-method hook run through doTimerAction; implementations supply behavior.
 */
package com.welbelia.podcastpicker.model;

public interface ISleepTimerAction {
    void doTimerAction();
}
