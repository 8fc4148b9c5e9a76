/*
 * Preference that stores a chosen date as epoch milliseconds and shows it as its title in
 * dd.MM.yyyy form. A click opens a date picker that starts at the persisted value and blocks dates
 * before today. onDateSet turns the pick into the start of that day and writes it through setTime,
 * which updates mTime, persists the long and notifies dependents and the view. setActivity must be
 * called before any click, because the picker is shown through the activity's fragment manager.
 */
package com.zalreria.antterminalUI.Preference;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimePreference extends Preference implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, DatePickerDialog.OnDateSetListener{

    private static final String TAG = DateTimePreference.class.getSimpleName();
    /**
     * Zero means no stored time: updateSummary skips it, and getPersistedTime returns it when
     * nothing is persisted.
     */
    private static final long DEFAULT_VALUE = 0;


    long mTime = DEFAULT_VALUE;
    Activity mActivity;

    public DateTimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnPreferenceChangeListener(this);
        setOnPreferenceClickListener(this);

        Calendar cal = Calendar.getInstance();
        setTime(cal.getTimeInMillis());
        updateSummary(cal.getTimeInMillis());
    }

    public void setActivity(Activity activity){
        this.mActivity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false rejects changes routed through the change listener, but setTime calls
        // persistLong directly and so never passes through this check.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (mActivity == null) {
            Log.e(TAG, "onPreferenceClick: Missing activity reference");
            return false;
        }
        long time = getPersistedTime();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        DatePickerDialog dpd = DatePickerDialog.newInstance(this, cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dpd.setMinDate(Calendar.getInstance());
        dpd.show(mActivity.getFragmentManager(), "Datepickerdialog");
        return true;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Both arguments are ignored, and the value is reset to the current time.
        long time = Calendar.getInstance().getTimeInMillis();
        setTime(time);
        updateSummary(time);
    }

    protected void updateSummary(long time) {
        if (time == DEFAULT_VALUE){
            return;
        }
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        setTitle(df.format(new Date(time)));
    }

    protected void setTime(long time){
        this.mTime = time;
        persistLong(time);

        notifyDependencyChange(shouldDisableDependents());

        notifyChanged();
    }

    protected long getPersistedTime(){
        return getPersistedLong(DEFAULT_VALUE);
    }

    public long getTime(){
        return this.mTime;
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // Hour, minute and second are set to zero, so any pick on a given day stores the start of
        // that day in the default time zone.
        cal.set(year, month, day, 0,0,0);
        long time = cal.getTime().getTime();

        setTime(time);
        updateSummary(time);
    }
}
