package android.ext.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

public class AlertUtils {

    /**
     * Receives the answer of a dialog made by createDialog. It also holds the state of the
     * dialog's check box, so onOk and onCancel can read it through isChecked().
     */
    public static abstract class AlertListener {
        private boolean m_checked = false;

        public abstract void onOk();

        public abstract void onCancel();

        public boolean isChecked() {
            return m_checked;
        }
    }

    public static ProgressDialog createProgressDialog(Context context, CharSequence title) {
        ProgressDialog dlg = new ProgressDialog(context);
        dlg.setMessage(title);
        dlg.setIndeterminate(true);
        dlg.setCancelable(false);
        return dlg;
    }

    public static Dialog createDialog(Context context, CharSequence title, CharSequence message,
            CharSequence ok, CharSequence cancel, AlertListener listener) {
        return createDialog(context, title, message, ok, cancel, null, false, listener);
    }

    /**
     * A message dialog with OK and, when cancel is not null, Cancel. When check is not null, a
     * check box with that label is shown under the message, initially set to checked.
     */
    public static Dialog createDialog(Context context, CharSequence title, CharSequence message,
            CharSequence ok, CharSequence cancel, CharSequence check, boolean checked,
            final AlertListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (title != null) builder.setTitle(title);
        builder.setMessage(message);

        if (check != null) {
            CheckBox box = new CheckBox(context);
            box.setText(check);
            box.setChecked(checked);
            if (listener != null) listener.m_checked = checked;

            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if (listener != null) listener.m_checked = isChecked;
                }
            });

            FrameLayout frame = new FrameLayout(context);
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            frame.setPadding(padding, 0, padding, 0);
            frame.addView(box);
            builder.setView(frame);
        }

        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onOk();
            }
        });

        if (cancel != null) {
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) listener.onCancel();
                }
            });
        }

        // Back key and a touch outside count as Cancel.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) listener.onCancel();
            }
        });

        return builder.create();
    }
}
