/*
 * Builds the drawer shell of an activity. onCreateDecor, called from DecorView.setup, creates the
 * DrawerLayout and item list, so setup must run before any other method here. setDrawerListener
 * calls onCreateItems. onPrepareItems runs once per opening, on the first positive slide or in
 * open(); m_prepared guards it and is reset when the drawer closes. Items, the profile header and
 * its action buttons carry their id as an Integer tag and share m_onClick, which closes the drawer
 * and passes the id to onItemSelected. m_selected decides which tagged view in m_items gets the
 * highlight colour.
 */
package android.ext.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.ext.util.Config;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A DecorView that puts the content in a DrawerLayout with a navigation panel at the start edge.
 * The panel holds a profile header, items (icon, label, badge), dividers and subheaders. The
 * DrawerListener builds the items in onPrepareItems, called each time the drawer starts to open.
 */
public class NavigationDrawer extends DecorView {

    public static interface DrawerListener {
        public void onCreateItems();

        public void onPrepareItems();

        public void onItemSelected(int id);
    }

    /**
     * Translucent grey, used both for the selected item's background and for divider lines.
     */
    private static final int SELECTED_COLOR = 0x1F808080;

    private DrawerLayout m_layout;
    private LinearLayout m_items;
    private DrawerListener m_listener = null;
    /**
     * True once onPrepareItems has run for the current opening.
     */
    private boolean m_prepared = false;
    private int m_selected = View.NO_ID;
    /**
     * Stored so that getStatusBarColor also answers below API 21, where the window colour is never
     * read or set and this starts at 0.
     */
    private int m_statusBarColor;
    private DrawerArrowDrawable m_arrow = null;
    /**
     * Resource id of the theme's selectableItemBackground, reused by every unselected item and
     * every action button.
     */
    private final int m_itemBackground;

    public NavigationDrawer(Activity activity) {
        super(activity);

        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        m_itemBackground = value.resourceId;

        m_statusBarColor = Config.API_LEVEL >= 21 ? activity.getWindow().getStatusBarColor() : 0;
    }

    @Override
    protected View onCreateDecor(ViewGroup content) {
        m_layout = new DrawerLayout(m_activity);
        m_layout.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        m_items = new LinearLayout(m_activity);
        m_items.setOrientation(LinearLayout.VERTICAL);

        // fillViewport lets a filling divider push the items after it to the bottom.
        android.widget.ScrollView panel = new android.widget.ScrollView(m_activity);
        panel.setFillViewport(true);
        panel.setBackgroundColor(getColor(android.R.attr.colorBackground));
        panel.addView(m_items, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The panel is the screen width less 56dp, capped at 320dp. At density 2 on a 720 px
        // screen that is min(720-112, 640) = 608 px.
        int width = Math.min(m_activity.getResources().getDisplayMetrics().widthPixels - dip(56), dip(320));
        m_layout.addView(panel, new DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT,
                GravityCompat.START));

        m_layout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Preparing on the first positive offset fills the items as soon as a swipe starts
                // to reveal the drawer, not only when open() is called.
                if (!m_prepared && slideOffset > 0) prepareItems();
                // The arrow follows the slide offset, from 0 when closed to 1 when open.
                if (m_arrow != null) m_arrow.setProgress(slideOffset);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                m_prepared = false;
            }
        });

        return m_layout;
    }

    private void prepareItems() {
        m_prepared = true;
        if (m_listener != null) m_listener.onPrepareItems();
    }

    public void setDrawerListener(DrawerListener listener) {
        m_listener = listener;
        // onCreateItems runs at once, each time a non-null listener is set.
        if (listener != null) listener.onCreateItems();
    }

    public void setDrawerEnabled(boolean enabled) {
        m_layout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Shows the drawer indicator (an arrow that follows the drawer) as the action bar's up
     * button. The activity still handles the click on it.
     */
    public void setDrawerToggleEnabled(boolean enabled) {
        ActionBar actionBar = m_activity.getActionBar();
        m_arrow = enabled ? new DrawerArrowDrawable(m_activity) : null;

        // setHomeAsUpIndicator needs API 18; below it, or without an action bar, only m_arrow
        // changes. Disabling passes null, which restores the theme's indicator, and leaves the
        // home-as-up flag as it was.
        if (actionBar != null && Config.API_LEVEL >= 18) {
            if (enabled) actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(m_arrow);
        }
    }

    public boolean isOpened() {
        return m_layout.isDrawerOpen(GravityCompat.START);
    }

    public void open() {
        // Preparing here covers opening without a slide event; setting m_prepared stops
        // onDrawerSlide from preparing a second time.
        if (!m_prepared) prepareItems();
        m_layout.openDrawer(GravityCompat.START);
    }

    public void close() {
        m_layout.closeDrawer(GravityCompat.START);
    }

    public void setStatusBarColor(int color) {
        m_statusBarColor = color;
        if (Config.API_LEVEL >= 21) m_activity.getWindow().setStatusBarColor(color);
    }

    public int getStatusBarColor() {
        return m_statusBarColor;
    }

    /* Items */

    public void removeAllItems() {
        // This also removes the profile header, dividers and subheaders, since they all live in
        // the same list.
        m_items.removeAllViews();
    }

    public void setSelectedItem(int id) {
        m_selected = id;

        // Only the profile and items carry an Integer tag, so dividers and subheaders are skipped.
        // Action buttons sit inside the profile row rather than in m_items, so they are never
        // repainted here.
        for (int i = 0; i < m_items.getChildCount(); i++) {
            View view = m_items.getChildAt(i);
            if (view.getTag() instanceof Integer) updateBackground(view);
        }
    }

    /**
     * Adds the profile header: icon (the drawable shows until the image at iconUrl is loaded),
     * name and subtitle, and a button for each id of actionIds, whose icon is the drawable named
     * "ic_btn_" + the id's name. A click on the header or a button selects that id.
     */
    public void setProfile(int id, String name, Drawable icon, String iconUrl, String subtitle, int[] actionIds,
            boolean highlighted) {
        LinearLayout profile = new LinearLayout(m_activity);
        profile.setOrientation(LinearLayout.VERTICAL);
        profile.setPadding(dip(16), dip(16), dip(16), dip(8));
        // The header is selectable under id itself, so it is highlighted like an item when that id
        // is selected.
        setupItem(profile, id);

        ImageView image = new ImageView(m_activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The given drawable goes in the background, so it shows behind the image while the
        // download runs; a null iconUrl leaves only the background.
        image.setBackgroundDrawable(icon);
        ImageViewUtils.setImageBitmap(image, iconUrl);
        profile.addView(image, new LinearLayout.LayoutParams(dip(64), dip(64)));

        LinearLayout row = new LinearLayout(m_activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        profile.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout texts = new LinearLayout(m_activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(0, dip(8), 0, 0);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView nameView = new TextView(m_activity);
        nameView.setText(name);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        nameView.setTypeface(Typeface.DEFAULT, highlighted ? Typeface.BOLD : Typeface.NORMAL);
        texts.addView(nameView);

        if (subtitle != null) {
            TextView subtitleView = new TextView(m_activity);
            subtitleView.setText(subtitle);
            subtitleView.setTextAppearance(m_activity, android.R.style.TextAppearance_Small);
            texts.addView(subtitleView);
        }

        if (actionIds != null) {
            Resources res = m_activity.getResources();
            for (final int actionId : actionIds) {
                ImageButton button = new ImageButton(m_activity);
                // getResourceEntryName turns an id such as R.id.settings into "settings", so the
                // icon looked up is drawable ic_btn_settings. If there is none, the platform's
                // "more" icon is used.
                int iconId = res.getIdentifier("ic_btn_" + res.getResourceEntryName(actionId), "drawable",
                        m_activity.getPackageName());
                button.setImageResource(iconId != 0 ? iconId : android.R.drawable.ic_menu_more);
                button.setBackgroundResource(m_itemBackground);
                // The button shares the item click listener through its Integer tag. It does not
                // go through setupItem, so it keeps the plain item background and is never
                // highlighted.
                button.setTag(actionId);
                button.setOnClickListener(m_onClick);
                row.addView(button, new LinearLayout.LayoutParams(dip(48), dip(48)));
            }
        }

        m_items.addView(profile);
    }

    public void addItem(int id, int labelRes, int iconRes, String badge, boolean highlighted) {
        ImageView icon = addItem(id, m_activity.getString(labelRes), badge, highlighted);
        icon.setImageResource(iconRes);
    }

    public void addItem(int id, String label, String iconUrl, String badge, boolean highlighted) {
        ImageView icon = addItem(id, label, badge, highlighted);
        ImageViewUtils.setImageBitmap(icon, iconUrl);
    }

    private ImageView addItem(int id, String label, String badge, boolean highlighted) {
        LinearLayout item = new LinearLayout(m_activity);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setMinimumHeight(dip(48));
        item.setPadding(dip(16), 0, dip(16), 0);
        setupItem(item, id);

        ImageView icon = new ImageView(m_activity);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dip(24), dip(24));
        // With the 16dp padding, a 24dp icon and this 32dp margin put each label 72dp from the
        // panel edge.
        params.rightMargin = dip(32);
        item.addView(icon, params);

        TextView labelView = new TextView(m_activity);
        labelView.setText(label);
        labelView.setSingleLine(true);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelView.setTypeface(Typeface.DEFAULT, highlighted ? Typeface.BOLD : Typeface.NORMAL);
        item.addView(labelView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        if (badge != null) {
            TextView badgeView = new TextView(m_activity);
            badgeView.setText(badge);
            badgeView.setTextAppearance(m_activity, android.R.style.TextAppearance_Small);
            item.addView(badgeView);
        }

        m_items.addView(item);
        return icon;
    }

    /** A divider line; with fill it takes all spare height, so what follows sits at the bottom. */
    public void addDivider(boolean fill) {
        if (fill) {
            // This zero-height spacer with weight 1 takes the spare height. That only works
            // because the panel's fillViewport stretches the list to the panel height when the
            // items are shorter.
            m_items.addView(new View(m_activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }

        View divider = new View(m_activity);
        divider.setBackgroundColor(SELECTED_COLOR);
        // The line is at least 1 px tall, since dip(1) truncates to 0 when density is below 1.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dip(1)));
        params.topMargin = dip(8);
        params.bottomMargin = dip(8);
        m_items.addView(divider, params);
    }

    public void addSubheader(int labelRes) {
        TextView subheader = new TextView(m_activity);
        subheader.setText(labelRes);
        subheader.setTextAppearance(m_activity, android.R.style.TextAppearance_Small);
        subheader.setGravity(Gravity.CENTER_VERTICAL);
        subheader.setMinHeight(dip(48));
        subheader.setPadding(dip(16), 0, dip(16), 0);
        m_items.addView(subheader);
    }

    private void setupItem(View item, int id) {
        item.setTag(id);
        item.setOnClickListener(m_onClick);
        updateBackground(item);
    }

    private void updateBackground(View item) {
        // Callers only pass views tagged by setupItem, so the tag is an Integer and is compared by
        // value with m_selected.
        if ((Integer) item.getTag() == m_selected) item.setBackgroundColor(SELECTED_COLOR);
        else item.setBackgroundResource(m_itemBackground);
    }

    private final View.OnClickListener m_onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // closeDrawer starts an animated close, and the listener is called right after it has
            // started.
            close();
            if (m_listener != null) m_listener.onItemSelected((Integer) v.getTag());
        }
    };

    private int getColor(int attr) {
        TypedArray a = m_activity.obtainStyledAttributes(new int[] { attr });
        // White is used when the theme does not define the attribute.
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    private int dip(int dip) {
        // The result is truncated, so 1dp at density 0.75 gives 0 and 24dp at density 1.5 gives
        // 36.
        return (int) (dip * m_activity.getResources().getDisplayMetrics().density);
    }
}
