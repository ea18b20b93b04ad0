/*
 * Edits a time of day in a TimePicker dialog and persists it as a zero-padded "HH:mm" string. The
 * dialog view is created first, then the stored value is parsed into the picker. A confirmed close
 * reads the picker back and persists the formatted value.
 */
package android.ext.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

/** A time of day picked in a dialog, stored as a string "HH:mm". */
public class TimePreference extends DialogPreference {

    /**
     * The current "HH:mm" string, or null before any value is known.
     */
    private String m_value;
    /**
     * A new picker is built for each dialog, so it is only valid while a dialog is shown.
     */
    private TimePicker m_picker;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getValue() {
        return m_value;
    }

    private void setValue(String value) {
        m_value = value;
        // notifyChanged lets the preference screen redraw, for example a summary that shows the
        // time.
        persistString(value);
        notifyChanged();
    }

    @Override
    protected View onCreateDialogView() {
        m_picker = new TimePicker(getContext());
        m_picker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        return m_picker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        int hour = 0;
        int minute = 0;
        // A null value shows 00:00; any other value must have the form "H:m" or parseInt throws.
        if (m_value != null) {
            final String[] parts = m_value.split(":");
            hour = Integer.parseInt(parts[0]);
            minute = Integer.parseInt(parts[1]);
        }
        m_picker.setCurrentHour(hour);
        m_picker.setCurrentMinute(minute);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // clearFocus commits a time typed into the picker's text field before the hour and
            // minute are read.
            m_picker.clearFocus();
            // Locale.US keeps the digits ASCII, for example 9 and 5 give "09:05".
            setValue(String.format(Locale.US, "%02d:%02d", m_picker.getCurrentHour(), m_picker.getCurrentMinute()));
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // The restore path only loads the saved string, while the default path below also
            // writes it.
            m_value = getPersistedString(m_value);
        } else {
            setValue((String) defaultValue);
        }
    }
}
