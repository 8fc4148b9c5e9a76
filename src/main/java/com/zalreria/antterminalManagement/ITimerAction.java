/*
 * Callback that TimeManager calls with its clock time on each tick and when the callback is
 * registered.
 */
package com.zalreria.antterminalManagement;

import java.util.Date;

public interface ITimerAction {
    public void doAction(Date time);
}
