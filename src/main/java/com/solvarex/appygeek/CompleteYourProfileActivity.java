package com.solvarex.appygeek;

import android.os.Bundle;

/**
 * The account screen in its "complete your profile" mode: the completion progress and the steps
 * still to do.
 */
public class CompleteYourProfileActivity extends AccountActivity {

    @Override
    protected void onCreate(Bundle state, Object[] args) {
        // 4 is AccountActivity's MODE_COMPLETE.
        super.onCreate(state, new Object[] { 4 });
    }
}
