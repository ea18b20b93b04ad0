/*
 * A dialog preference that shows its entries as check boxes and stores the checked entry values as
 * a string set. Each time the dialog opens, onPrepareDialogBuilder fills m_checked from m_values
 * and records clicks there. When the dialog is confirmed, onDialogClosed compares each box with
 * the stored set, asks the listener about each difference, and writes the accepted result through
 * setValues, which persists it and notifies. onGetDefaultValue and onSetInitialValue load the
 * starting set from XML or from shared preferences. Entries and entry values are read as parallel
 * arrays, index i of one matching index i of the other.
 */
package android.ext.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A list of check boxes. The checked entry values are stored as a string set under the key.
 * The listener hears of each item whose state changed, when the dialog is confirmed.
 */
public class MultiSelectListPreference extends DialogPreference {

    public interface OnPreferenceChangeListener {
        /** newValue is the Boolean checked state of entry which; false keeps the old state. */
        boolean onPreferenceChange(MultiSelectListPreference preference, int which, Object newValue);
    }

    private CharSequence[] m_entries;
    private CharSequence[] m_entryValues;
    /**
     * Starts empty so that the dialog and getValues work before any initial value is set.
     */
    private Set<String> m_values = new HashSet<String>();
    private boolean[] m_checked;
    private OnPreferenceChangeListener m_listener;

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEntries(CharSequence[] entries) {
        m_entries = entries;
    }

    public CharSequence[] getEntries() {
        return m_entries;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        m_entryValues = entryValues;
    }

    public CharSequence[] getEntryValues() {
        return m_entryValues;
    }

    /** The checked values, or null when none is. */
    public String[] getValues() {
        return m_values.isEmpty() ? null : m_values.toArray(new String[m_values.size()]);
    }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        m_listener = listener;
    }

    private void setValues(Set<String> values) {
        m_values = values;
        if (shouldPersist()) {
            getSharedPreferences().edit().putStringSet(getKey(), values).apply();
        }
        notifyChanged();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // A fresh array each time the dialog opens, so clicks from a cancelled dialog are not
        // carried over.
        m_checked = new boolean[m_entryValues.length];
        for (int i = 0; i < m_checked.length; i++) {
            m_checked[i] = m_values.contains(m_entryValues[i].toString());
        }
        builder.setMultiChoiceItems(m_entries, m_checked, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                m_checked[which] = isChecked;
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // A cancelled dialog leaves the stored values untouched, and m_checked is null if the
        // dialog never went through onPrepareDialogBuilder.
        if (!positiveResult || m_checked == null) {
            return;
        }
        // Working on a copy lets refused changes keep their stored state, and setValues then
        // replaces m_values as a whole.
        final Set<String> values = new HashSet<String>(m_values);
        for (int i = 0; i < m_checked.length; i++) {
            final String value = m_entryValues[i].toString();
            // Only boxes whose state differs from the stored set reach the listener. If it returns
            // false, that entry keeps its old state while the others still apply. Example: stored
            // {a}, b checked and a unchecked, listener refuses a: the result is {a, b}.
            if (m_checked[i] != values.contains(value)
                    && (m_listener == null || m_listener.onPreferenceChange(this, i, m_checked[i]))) {
                if (m_checked[i]) {
                    values.add(value);
                } else {
                    values.remove(value);
                }
            }
        }
        setValues(values);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        final Set<String> values = new HashSet<String>();
        final CharSequence[] array = a.getTextArray(index);
        if (array != null) {
            for (CharSequence value : array) {
                values.add(value.toString());
            }
        }
        return values;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // The persisted set is copied because the set from getStringSet must not be modified.
            // The current m_values is the fallback when nothing is stored.
            m_values = new HashSet<String>(getSharedPreferences().getStringSet(getKey(), m_values));
        } else {
            // A null default becomes an empty set, which setValues persists and reports like any
            // other change.
            setValues(defaultValue != null ? (Set<String>) defaultValue : Collections.<String>emptySet());
        }
    }
}
