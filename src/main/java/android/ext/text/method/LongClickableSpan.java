package android.ext.text.method;

import android.text.style.ClickableSpan;
import android.view.View;

/** A link that also takes long clicks. x and y hold the last touch point, in the widget's coordinates. */
public abstract class LongClickableSpan extends ClickableSpan {

    public int x;
    public int y;

    public abstract boolean onLongClick(View widget);
}
