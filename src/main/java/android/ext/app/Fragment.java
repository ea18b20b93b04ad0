package android.ext.app;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * Runs one child activity inside a container view of its parent. The child sees the parent as
 * getParent().
 */
@SuppressWarnings("deprecation")
public class Fragment {

    // States saved by the parent, read by the next start(id, ...) of each child.
    private static Bundle s_state;

    private final Activity m_parent;
    private final LocalActivityManager m_manager;
    private String m_id;
    private ViewGroup m_container;
    private View m_view;

    public Fragment(Activity parent) {
        m_parent = parent;
        m_manager = new LocalActivityManager(parent, false);
    }

    /**
     * Creates the child, puts its window into the container and resumes it.
     */
    public void start(String id, Intent intent, int containerViewId) {
        m_id = id;
        Bundle state = null;
        if (s_state != null && s_state.containsKey(id)) {
            state = new Bundle();
            state.putBundle(id, s_state.getBundle(id));
        }
        m_manager.dispatchCreate(state);
        m_view = m_manager.startActivity(id, intent).getDecorView();
        m_container = (ViewGroup) m_parent.findViewById(containerViewId);
        m_container.addView(m_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_manager.dispatchResume();
    }

    /**
     * Starts the child again after stop(). LocalActivityManager has no started-only state, so the
     * child is resumed too.
     */
    public void start() {
        m_manager.dispatchResume();
    }

    public void resume() {
        m_manager.dispatchResume();
    }

    public void pause() {
        // The manager saves a child's state only while it is resumed; saved once, it is saved
        // again on each later call, so saveInstanceState works after stop().
        m_manager.saveInstanceState();
        m_manager.dispatchPause(m_parent.isFinishing());
    }

    public void stop() {
        m_manager.dispatchStop();
    }

    public void destroy() {
        m_manager.dispatchDestroy(m_parent.isFinishing());
        if (m_container != null) m_container.removeView(m_view);
    }

    public android.app.Activity getActivity() {
        return m_manager.getActivity(m_id);
    }

    /**
     * Adds the child's state to state, under its id.
     */
    public void saveInstanceState(Bundle state) {
        Bundle saved = m_manager.saveInstanceState();
        if (saved != null) state.putAll(saved);
    }

    public static void restoreInstanceState(Bundle state) {
        s_state = state;
    }
}
