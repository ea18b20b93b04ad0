/*
 * Lets the user choose which providers (channels) to receive, grouped under categories that can be
 * expanded or collapsed. loadProviders fetches and sorts the list in the background, then on the
 * UI thread fills three shared fields: m_providers (the full ordered list), m_filter (names of
 * expanded categories) and m_states (a checked flag per provider id). The adapter shows every
 * category but only the channels of expanded categories; tapping a row expands or collapses it,
 * and tapping a check box toggles selection. Selections are written back only when finish runs
 * saveProviders.
 */
package com.solvarex.appygeek;

import android.content.Context;
import android.ext.widget.ArrayAdapter;
import android.ext.widget.ImageViewUtils;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Provider;
import com.solvarex.appygeek.stats.Stats;
import com.solvarex.appygeek.tasks.BaseTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ProvidersActivity extends BaseActivity {
    /**
     * Names of the categories whose channels are shown. The first category is added when the list
     * loads, so it starts expanded.
     */
    private ArrayList<String> m_filter;
    /**
     * Every category and channel in display order, with each category followed by its channels;
     * toggleProvider relies on this order to find a category's channels.
     */
    private ArrayList<Provider> m_providers;
    /**
     * Checked flag keyed by provider id, changed only in memory until saveProviders compares it
     * with the stored filter. Categories are stored in the same map, so a category and a channel
     * with the same id would share one flag.
     */
    private SparseBooleanArray m_states;

    @Override
    protected void onCreate(Bundle savedInstanceState, Object[] args) {
        // The dark theme applies only outside dialog mode, and it is set before setContentView so
        // the layout inflates with it.
        if (!isDialog() && isNightMode()) setTheme(R.style.Theme_Black);

        setContentView(R.layout.providers);

        loadProviders();
    }

    @Override
    protected void onResume(boolean restart) {
        super.onResume(restart);
        Stats.onOpenSettings("providers");
    }

    private class ProvidersAdapter extends ArrayAdapter<Provider> implements View.OnClickListener {
        private final ArrayList<Provider> m_results = new ArrayList<Provider>();

        public ProvidersAdapter(Context context, ArrayList<Provider> providers) {
            // The layout order matches getItemViewType: index 0 is used for categories and 1 for
            // channels.
            super(context, new int[]{R.layout.category_item, R.layout.provider_item}, providers);
        }

        @Override
        public int getItemViewType(int position) {
            Provider provider = getItem(position);
            return provider.isCategory() ? 0 : 1;
        }

        @Override
        protected void populateView(int type, View v, int position, Provider provider) {
            if (provider.isCategory()) {
                TextView name = (TextView) v.findViewById(R.id.name);
                name.setText(provider.name);

                // The arrow rotates over 300 ms only when the view's tag already holds this same
                // provider; otherwise it snaps straight to 180 degrees when expanded or 0 when
                // collapsed.
                boolean anim = (v.getTag() == provider);
                boolean expanded = m_filter.contains(provider.name);
                ImageView expand = (ImageView) v.findViewById(R.id.expand);
                expand.animate().setDuration(anim ? 300 : 0).rotation(expanded ? 180 : 0).start();
            } else {
                ImageView icon = (ImageView) v.findViewById(R.id.icon);
                ImageViewUtils.setImageBitmap(icon, API.getProviderIconUrl(getContext(), provider.id, 40));
                TextView name = (TextView) v.findViewById(R.id.name);
                name.setText(provider.name);

                View new_ = v.findViewById(R.id.new_);
                new_.setVisibility(provider.new_ ? View.VISIBLE : View.GONE);

                TextView desc = (TextView) v.findViewById(R.id.desc);
                desc.setText(provider.desc);
            }

            // Both row types share the check box. Its tag carries the provider, so onClick can
            // toggle it without needing the row position.
            CheckedTextView check = (CheckedTextView) v.findViewById(R.id.check);
            check.setChecked(m_states.get(provider.id));
            check.setOnClickListener(this);
            check.setTag(provider);
        }

        @Override
        public void onClick(View v) {
            Provider provider = (Provider) v.getTag();
            toggleProvider(provider, this);
        }

        @Override
        protected ArrayList<Provider> performFiltering(CharSequence constraint, ArrayList<Provider> values) {
            m_results.clear();
            for (Provider provider : values) {
                if (provider.isCategory() || m_filter.contains(provider.category)) {
                    m_results.add(provider);
                }
            }
            return m_results;
        }
    }

    private void toggleCategory(Provider provider, ProvidersAdapter adapter) {
        if (m_filter.contains(provider.name)) {
            m_filter.remove(provider.name);
        } else {
            m_filter.add(provider.name);
        }
        // Reapplies performFiltering so that the category's channels appear or disappear.
        adapter.filter("dummy");
    }

    private void toggleProvider(Provider provider, ProvidersAdapter adapter) {
        // Read before anything changes, so a category and all its channels end up with the inverse
        // of the category's old flag.
        boolean checked = m_states.get(provider.id);

        if (provider.isCategory()) {
            // Walks forward until the next category. For example, a checked category with three
            // channels sets all three to false, whatever each one was. Toggling a single channel
            // leaves its category's flag untouched.
            int pos = m_providers.indexOf(provider);
            for (int i = pos + 1, n = m_providers.size(); i < n; i++) {
                Provider p = m_providers.get(i);
                if (p.isCategory()) break;
                m_states.put(p.id, !checked);
            }
        }

        m_states.put(provider.id, !checked);
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds stored filter entries marked filter that the fetched list does not contain, so they
     * still appear in the list.
     */
    private ArrayList<Provider> API_getProviders(Context context) throws Exception {
        ArrayList<Provider> providers = API.getProviders(context, true);
        ArrayList<Provider> filtered = new ArrayList<Provider>();
        for (Provider provider : getFilter()) {
            if (provider.filter && !providers.contains(provider))
                filtered.add(provider);
        }
        if (filtered.size() > 0) {
            // These entries go under a category with id -1000. That category is added only if the
            // list does not already contain it, and the entries are appended at the end.
            Provider nocategory = Provider.makeProvider(-1000, getString(R.string.provider_category_unknown));
            if (!providers.contains(nocategory)) providers.add(nocategory);
            // Listed under that category: performFiltering shows a channel by its category.
            for (Provider provider : filtered) provider.category = nocategory.name;
            providers.addAll(filtered);
        }
        return providers;
    }

    /**
     * Sorts only the runs of channels between categories and leaves each category where it was;
     * for example, [A, c, b, B, z, y] becomes [A, b, c, B, y, z]. Channels before the first
     * category form their own run. The caller's list is rewritten in place.
     */
    private void Collections_sort(ArrayList<Provider> providers, Comparator<Provider> func) {
        ArrayList<Provider> result = new ArrayList<Provider>();
        ArrayList<Provider> channels = new ArrayList<Provider>();
        for (Provider provider : providers) {
            if (provider.isCategory()) {
                if (channels.size() > 0) {
                    Collections.sort(channels, func);
                    result.addAll(channels);
                    channels.clear();
                }
                result.add(provider);
            } else {
                channels.add(provider);
            }
        }
        if (channels.size() > 0) {
            Collections.sort(channels, func);
            result.addAll(channels);
            channels.clear();
        }
        providers.clear();
        providers.addAll(result);
    }

    private void loadProviders() {
        // Fetching and sorting run in doInBackground, and the result goes through publishProgress
        // to onProgressUpdate, where the views are touched.
        BaseTask<ArrayList<Provider>> task = new BaseTask<ArrayList<Provider>>(this) {
            @Override
            protected void doInBackground() throws Exception {
                ArrayList<Provider> providers = API_getProviders(ProvidersActivity.this);
                Collections_sort(providers, Provider.ORDER_BY_NAME);
                publishProgress(providers);
            }

            @Override
            protected void onProgressUpdate(ArrayList<Provider> providers) {
                // Skipped if the activity was destroyed. The fields then stay null, so
                // saveProviders writes nothing.
                if (!isDestroyed()) {
                    m_providers = providers;
                    m_filter = new ArrayList<String>();
                    m_states = new SparseBooleanArray();

                    for (Provider provider : providers) {
                        boolean checked = false;
                        if (provider.isCategory()) {
                            int pos = providers.indexOf(provider);
                            for (int i = pos + 1, n = providers.size(); i < n; i++) {
                                Provider p = providers.get(i);
                                if (p.isCategory()) break;
                                // A category is checked when at least one of its channels is not
                                // filtered, so an empty category stays unchecked.
                                checked |= !isFiltered(p);
                            }
                            // Only the first category in list order starts expanded.
                            if (m_filter.size() == 0) m_filter.add(provider.name);
                        } else {
                            checked = !isFiltered(provider);
                        }
                        m_states.put(provider.id, checked);
                    }

                    final ProvidersAdapter adapter = new ProvidersAdapter(ProvidersActivity.this, providers);
                    // Builds the visible rows before the adapter is attached to the list.
                    adapter.filter("dummy");

                    ListView list = (ListView) findViewById(R.id.providers);
                    list.setAdapter(adapter);
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            Provider provider = adapter.getItem(position);
                            if (provider.isCategory()) {
                                toggleCategory(provider, adapter);
                            } else {
                                toggleProvider(provider, adapter);
                            }
                        }
                    });
                }
            }
        };
        task.execute();
    }

    private void saveProviders() {
        // This is null until loading finishes, and in that case nothing is written.
        if (m_providers != null) {
            for (Provider provider : m_providers) {
                if (!provider.isCategory()) {
                    boolean checked = m_states.get(provider.id);
                    // Only channels whose flag differs from the stored state are selected or
                    // unselected, so each change is reported to Stats once. Categories themselves
                    // are never stored.
                    if (checked != !isFiltered(provider)) {
                        if (checked) {
                            selectProvider(provider);
                            Stats.onSelectProvider(provider);
                        } else {
                            unselectProvider(provider);
                            Stats.onUnselectProvider(provider);
                        }
                    }
                }
            }
            // The filter is sent to the API even when nothing changed.
            API.updateFilter(this, getFilter());
        }
    }

    @Override
    public void finish() {
        // Saves before super.finish, so closing through finish keeps the user's choices.
        saveProviders();
        super.finish();
    }
}
