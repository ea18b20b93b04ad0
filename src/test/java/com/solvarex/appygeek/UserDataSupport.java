package com.solvarex.appygeek;

import org.junit.After;
import org.junit.Before;

import com.solvarex.appygeek.accounts.AccountManager;

/**
 * UserJobSupport's returning user, set up before each test, with no saved news and nobody signed
 * in either (BaseActivity and AccountManager cache those in static fields too).
 */
public abstract class UserDataSupport extends UserJobSupport {

    @Before
    public void returningUserWithNoData() throws Exception {
        BaseActivity.clearSavedNews(app);
        AccountManager.setAccount(app, null);
        user();
    }

    /** Later tests in this JVM start signed out. */
    @After
    public void signOut() {
        AccountManager.setAccount(app, null);
    }
}
