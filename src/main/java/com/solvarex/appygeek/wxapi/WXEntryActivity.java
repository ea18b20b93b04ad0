/*
 * Declares an activity in the wxapi package that inherits all its behavior from WeChatActivity.
 */
package com.solvarex.appygeek.wxapi;

import com.solvarex.appygeek.social.WeChatActivity;

public class WXEntryActivity extends WeChatActivity {
}
