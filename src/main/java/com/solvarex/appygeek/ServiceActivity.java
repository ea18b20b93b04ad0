/*
 * Performs one short action chosen by the string in params[0] and then closes. "favorite" builds a
 * tag from the number in params[1] and the string in params[2] and adds it as a favorite, "save"
 * stores the News in params[1], and "notifs" first asks for confirmation and enables notifications
 * for such a tag only after OK. With no params the activity finishes at once, and the three
 * actions end with a toast and finish.
 */
package com.solvarex.appygeek;

import android.app.Dialog;
import android.ext.widget.AlertUtils;
import android.os.Bundle;

import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.stats.Stats;

public class ServiceActivity extends BaseActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] params)
	{
		if (params.length == 0)
		{
			finish();
		}
		else switch ((String)params[0])
		{
			case "favorite":
				// Integer.parseInt throws if params[1] is not a decimal number string.
				Tag tag = Tag.makeTag(this, Integer.parseInt((String)params[1]), (String)params[2], 0, null);
				addFavorite(tag);
				Stats.onAddFavorite(tag);

				makeToast(getString(R.string.favorite_added));

				finish();
				break;

			case "notifs":
				showConfirmationMessage(getString(R.string.tuto_notifs_title), getString(R.string.tuto_notifs, getAppName()), new Runnable()
				{
					@Override
					public void run()
					{
						// The tag is built only when the user confirms, inside the Runnable passed
						// to the dialog.
						Tag tag = Tag.makeTag(ServiceActivity.this, Integer.parseInt((String)params[1]), (String)params[2], 0, null);
						setNotifications(tag, true);
						Stats.onActivateNotification(tag);

						makeToast(getString(R.string.notif_added));

						finish();
					}
				});
				break;

			case "save":
				News news = (News)params[1];
				saveNews(news);
				Stats.onSaveNews(news);

				makeToast(getString(R.string.news_saved));

				finish();
				break;
		}
	}

	/**
	 * OK runs next, which here finishes after its work, and cancel finishes directly, so the
	 * activity closes either way.
	 */
	public void showConfirmationMessage(final String title, final String message, final Runnable next)
	{
		AlertUtils.AlertListener listener = new AlertUtils.AlertListener()
		{
			@Override
			public void onOk()
			{
				next.run();
			}

			@Override
			public void onCancel()
			{
				finish();
			}

		};

		// Occurrences of "@s" in the message become the OK button's label, so the text can name
		// the button.
		String text = message.replace("@s", getString(android.R.string.ok));
		String okText = getString(android.R.string.ok);
		String cancelText = getString(android.R.string.cancel);

		Dialog dlg = AlertUtils.createDialog(this, title, text, okText, cancelText, listener);
		showDialog(dlg);
	}
}
