/*
 * Lets the user switch the app's region (edition) from a list that is loaded in the background and
 * sorted by name. The adapter checks the row whose id equals m_regionId; this starts as the
 * current API region and moves to whichever row is tapped. Tapping the current region just closes
 * the screen. Tapping another one runs restartApp, which fetches that region's config and a
 * session. On success it reopens the home screen in a new task; on failure it moves the check back
 * to the region the API reports.
 */
package com.solvarex.appygeek;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.ext.os.AsyncTask;
import android.ext.widget.ArrayAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.blinkfeed.Blinkfeed;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Region;
import com.solvarex.appygeek.stats.Stats;
import com.solvarex.appygeek.tasks.BaseTask;

import java.util.ArrayList;
import java.util.Collections;

public class RegionsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState, Object[] args) {
        if (!isDialog() && isNightMode()) setTheme(R.style.Theme_Black);

        setContentView(R.layout.regions);

        loadRegions();
    }

    @Override
    protected void onResume(boolean restart) {
        super.onResume(restart);
        Stats.onOpenSettings("editions");
    }

    private static class RegionsAdapter extends ArrayAdapter<Region> {
        /**
         * Id of the row drawn as checked. Callers call notifyDataSetChanged after setRegionId so
         * the rows redraw.
         */
        private int m_regionId;

        public RegionsAdapter(Context context, ArrayList<Region> regions, int regionId) {
            super(context, R.layout.region_item, regions);
            m_regionId = regionId;
        }

        public void setRegionId(int regionId) {
            m_regionId = regionId;
        }

        @Override
        protected void populateView(int type, View v, Region region) {
            boolean checked = (region.id == m_regionId);

            TextView name = (TextView) v.findViewById(R.id.name);
            name.setText(region.name);

            CheckedTextView check = (CheckedTextView) v.findViewById(R.id.check);
            check.setChecked(checked);
        }
    }

    private void loadRegions() {
        BaseTask<ArrayList<Region>> task = new BaseTask<ArrayList<Region>>(this) {
            @Override
            protected void doInBackground() throws Exception {
                ArrayList<Region> regions = API.getRegions(RegionsActivity.this);
                Collections.sort(regions, Region.ORDER_BY_NAME);
                publishProgress(regions);
            }

            @Override
            protected void onProgressUpdate(ArrayList<Region> regions) {
                if (!isDestroyed()) {
                    // Captured once when the list loads, so every later tap is compared against
                    // the region in effect when the screen opened.
                    final int regionId = API.getRegionId();
                    ListView list = (ListView) findViewById(R.id.regions);
                    list.setAdapter(new RegionsAdapter(RegionsActivity.this, regions, regionId));
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            RegionsAdapter adapter = (RegionsAdapter) adapterView.getAdapter();
                            Region region = adapter.getItem(position);

                            // The check moves to the tapped row before the restart begins, so the
                            // choice is visible while it loads.
                            adapter.setRegionId(region.id);
                            adapter.notifyDataSetChanged();

                            if (region.id != regionId) {
                                restartApp(region.id);
                            } else {
                                finish();
                            }

                            // Logged on every tap, including a tap on the current region. If the
                            // old region cannot be found, a Region is built from the id with its
                            // decimal string as the name, so 12 becomes "12".
                            Region oldRegion = API.getRegion(regionId);
                            if (oldRegion == null) oldRegion = Region.makeRegion(regionId, "" + regionId);

                            Stats.onChangeEdition(oldRegion, region);
                        }
                    });
                }
            }
        };
        task.execute();
    }

    private void restartApp(final int regionId) {
        final ProgressDialog progress = makeProgress(getString(R.string.restart_app));
        // Passed to Stats.onOpenSession together with the new session.
        final long start = System.currentTimeMillis();

        AsyncTask<Exception> task = new AsyncTask<Exception>(this) {
            @Override
            protected void onPreExecute() {
                progress.show();
            }

            @Override
            protected void doInBackground() throws Exception {
                try {
                    // The new region's config is fetched before the session. publishProgress then
                    // delivers null for success, or the exception, to the UI thread.
                    API.getConfig(RegionsActivity.this, regionId);
                    API.getSession(RegionsActivity.this, "settings");
                    publishProgress(null);
                } catch (Exception ex) {
                    publishProgress(ex);
                    // Rethrown after the UI has been told, so the task itself also sees the
                    // failure.
                    throw ex;
                }
            }

            @Override
            protected void onProgressUpdate(Exception ex) {
                if (!isDestroyed()) {
                    if (ex != null) {
                        ListView list = (ListView) findViewById(R.id.regions);
                        RegionsAdapter adapter = (RegionsAdapter) list.getAdapter();
                        // On failure the check returns to whatever API.getRegionId() reports after
                        // the attempt.
                        adapter.setRegionId(API.getRegionId());
                        adapter.notifyDataSetChanged();
                    } else {
                        Stats.onOpenSession(RegionsActivity.this, start, "change edition");
                        SplashActivity.startServices(RegionsActivity.this);
                        Blinkfeed.onSubscriptionChanged(RegionsActivity.this, true);
                        // Services are started and Blinkfeed is notified first; then clearing the
                        // task restarts navigation from HomeActivity under the new region.
                        startActivity(HomeActivity.class, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        finish();
                    }
                }
            }

            @Override
            protected void onPostExecute() {
                // Hides the progress dialog that onPreExecute showed.
                progress.dismiss();
            }
        };
        task.execute();
    }
}
