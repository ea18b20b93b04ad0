package android.ext.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.ListAdapter;

/**
 * A horizontal pager whose pages are the views of a list adapter, one page per item. Unlike
 * ViewSlider it follows the adapter's changes by itself.
 */
public class Workspace extends ViewSlider {

    public interface OnPageChangeListener {
        void onPageChanged(Workspace workspace, int index);
    }

    private ListAdapter m_adapter;
    private int m_page = 0;

    private final DataSetObserver m_observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyViewChanged();
        }

        @Override
        public void onInvalidated() {
            notifyViewChanged();
        }
    };

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        if (m_adapter != null) m_adapter.unregisterDataSetObserver(m_observer);
        m_adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(m_observer);
        setAdapter(adapter, m_page);
    }

    public ListAdapter getAdapter() {
        return m_adapter;
    }

    /**
     * A page that does not exist yet is shown once the adapter has it.
     */
    public void setCurrentPage(int index) {
        m_page = index;
        setCurrentView(index, false);
    }

    public int getCurrentPageIndex() {
        return Math.max(0, getCurrentViewIndex());
    }

    public void setOnPageChangeListener(final OnPageChangeListener listener) {
        setOnViewChangeListener(new OnViewChangeListener() {
            public void onViewChanged(int index) {
                if (index >= 0) listener.onPageChanged(Workspace.this, index);
            }
        });
    }
}
