package android.ext.widget;

import android.content.Context;

import java.util.ArrayList;

/**
 * An ArrayAdapter for the list of a dialog (AlertDialog.Builder.setSingleChoiceItems etc.).
 */
public class DialogAdapter<T> extends ArrayAdapter<T> {

    public DialogAdapter(Context context, int resource, ArrayList<T> objects) {
        super(context, resource, objects);
    }

    public DialogAdapter(Context context, int[] resources, ArrayList<T> objects) {
        super(context, resources, objects);
    }
}
