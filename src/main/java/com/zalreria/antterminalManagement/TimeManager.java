/*
 * Keeps a running clock driven by a Handler. On each tick the clock's Calendar advances by the
 * delay, and the new time goes to every registered ITimerAction. start seeds the clock once. stop
 * cancels the ticks and records the local stop moment, and go resumes by adding the time spent
 * stopped, so the clock catches up.
 */
package com.zalreria.antterminalManagement;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimeManager {
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts before advancing. The clock moves by the nominal delay rather than the
            // measured elapsed time, so any lateness in the handler adds up as drift.
            timerHandler.postDelayed(this, delay);
            time.add(Calendar.MILLISECOND, delay);
            if (actions != null && actions.size() > 0) {
                for (ITimerAction timerAction : actions) {
                    timerAction.doAction(time.getTime());
                }
            }
        }
    };
    private int delay;
    private Calendar time = null;
    /**
     * Non-null exactly while ticking; start checks it so that a call on a running timer changes
     * nothing.
     */
    private Handler timerHandler = null;
    private List<ITimerAction> actions = new ArrayList<>();
    private boolean running;
    /**
     * Local wall time of the last stop; null while running or if never stopped.
     */
    private Long stopedLocal;

    public TimeManager(int delay) {
        this.delay = delay;
        this.stopedLocal = null;
        this.running = false;
    }

    public TimeManager() {
        this(1000);
    }

    public void setTime(Date time) {
        if (this.time == null)
            this.time = Calendar.getInstance();
        this.time.setTime(time);
    }

    public Date getTimeManagerTime() {
        // Throws NullPointerException if neither setTime nor start has run.
        return this.time.getTime();
    }

    public void go() {
        if (this.stopedLocal != null) {
            Long nowLocal = Calendar.getInstance().getTimeInMillis();
            // For example, a stop at local 12:00:00 and a resume at 12:00:30 adds 30 s. The int
            // cast limits the span added correctly to about 24 days.
            this.time.add(Calendar.MILLISECOND, (int) (nowLocal - this.stopedLocal));
        }
        start(this.time != null ? this.time.getTime() : null);
    }

    public void start(Date startTime) {
        if (timerHandler == null) {
            time = Calendar.getInstance();
            if (startTime != null) {
                time.setTime(startTime);
            }
            // The no-argument Handler binds to the calling thread's Looper, so start must run on a
            // thread that has one.
            timerHandler = new Handler();
            // The zero delay runs the first tick on the next loop pass, and that tick already
            // advances the clock by one delay.
            timerHandler.postDelayed(timerRunnable, 0);
            this.running = true;
        }
        this.stopedLocal = null;
    }

    public void stop() {
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
            timerHandler = null;
            this.stopedLocal = Calendar.getInstance().getTimeInMillis();
            this.running = false;
        }

    }

    public void registerAction(ITimerAction action) {
        // Removing first keeps an action from being listed twice. A newly registered action
        // receives the current time at once if the clock exists.
        unRegisterAction(action);
        this.actions.add(action);
        if (time != null)
            action.doAction(time.getTime());
    }

    public void unRegisterAction(ITimerAction action) {
        this.actions.remove(action);
    }

    public void clearActions() {
        this.actions.clear();
    }

    public boolean isRunning() {
        return this.running;
    }
}
