/*
 * Shows one tutorial overlay, chosen by the index passed as the first argument, over a dimmed
 * window with zoom animations, scaled to the tutorial font size. A tap anywhere closes it and,
 * outside test mode, may first open the screen the tutorial points to: the catalog for type 1 or
 * the cloud screen for type 2.
 */
package com.solvarex.appygeek;

import android.ext.text.TextUtils;
import android.ext.view.ViewUtils;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.stats.Stats;

public class TutorialActivity extends BaseActivity {

    // Members

    private int         m_type;                                     // Tutorial type (index in layouts)
    private boolean     m_test;                                     // Test mode

    // Activity

	@Override
	protected void onCreate(Bundle state, Object[] args) {
        setWindowAnimations(R.anim.none, R.anim.zoom_enter, R.anim.zoom_exit, R.anim.none );
        setWindowDimAmount(0.8f);

        // The index order is the type contract with callers; tablet and landscape variants are
        // picked here, so the same index maps to different layouts depending on the device.
        int LAYOUTS[] = new int[] {                                 // Layouts
            isTablet() ? (isLandscape() ? R.layout.tuto_home_edit_tablet_land : R.layout.tuto_home_edit_tablet) : (isLandscape() ? R.layout.tuto_home_edit_land : R.layout.tuto_home_edit),     // 0 - Home tutorials: how to edit cards
            R.layout.tuto_home_catalog,                                 // 1 - Home tutorials: how to add cards
            R.layout.tuto_list_cloud,                                   // 2 - List tutorials: how to use cloud button
            R.layout.tuto_list_favorite,                                // 3 - List tutorials: how to use favorite button
            R.layout.tuto_list_trained,                                 // 4 - List tutorials: how to use trained button
            isTablet() ? R.layout.tuto_news_swipe_tablet : R.layout.tuto_news_swipe     // 5 - Content tutorial: how to swipe to open card detail
        };

        // args[0] must be an Integer. A second argument equal to "test" sets test mode, which
        // skips the follow-up navigation on close.
        m_type = (Integer) args[0];
        m_test = args.length > 1 && "test".equals(args[1]);

        // An index outside 0..5 throws ArrayIndexOutOfBoundsException, and it is caught here along
        // with any inflation failure, so the activity simply closes.
        try {
            setContentView(LAYOUTS[m_type]);
        } catch (Throwable e) {
            finish();
            return;
        }

        switch(m_type) {
            case 2:
                TextView message1 = (TextView) findViewById(R.id.message1);
                message1.setText(TextUtils.replaceAll(message1.getText(), "(TM)", "\u2122"));
                break;
            case 4:
                // The four interest images get levels 2500, 5000, 7500 and 10000 from
                // (i+1)*10000/4; this requires the interest_1 to interest_4 ids to be consecutive.
                for (int i = 0; i < 4; i++) {
                    ImageView interest = (ImageView) findViewById(R.id.interest_1 + i);
                    interest.setImageLevel((i + 1) * 10000 / 4);
                }
                break;
        }

        ViewUtils.scale(findViewById(R.id.tutorial), computeScale(this));

        // Listening on the content root makes the whole screen the tap target that closes the
        // tutorial.
        findViewById(android.R.id.content).setOnClickListener(this);
    }

    @Override
    protected void onResume(boolean restart) {
        super.onResume(restart);

        Stats.onOpenDialog("tutorial", true);
    }

    @Override
    public boolean isDialog() {
        return false;
    }

    public static float computeScale(BaseActivity context) {
        // Scale relative to an 18dp reference font size
        float textSize = context.getResources().getDimensionPixelSize(R.dimen.tuto_font_size);
        // For example, a 27px tuto_font_size against dip(18) of 36px gives a scale of 0.75.
        float logicalDensity = context.dip(18);
        return textSize / logicalDensity;
    }

    // On click

    @Override
    protected boolean onClick(int id) {
        boolean handled = true;
        switch(id) {
            case android.R.id.content:
                if (!m_test) {
                    switch (m_type) {
                        case 1:
                            startActivity(CatalogActivity.class);
                            break;
                        case 2:
                            // Type 2 requires a Tag in the intent extras under "arg1".
                            startActivity(CloudActivity.class, (Tag) getIntent().getExtras().get("arg1"));
                            break;
                    }
                }
                finish();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

}
