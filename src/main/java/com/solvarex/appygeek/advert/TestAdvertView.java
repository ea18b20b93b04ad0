/*
 * Placeholder advert that builds a blue rectangle with a white "TEST AD" label and, after a
 * one-second delay, reports success or failure through the base class callbacks. Banner types get
 * a fixed size scaled by density, type 0 fills its parent, and when isInterstitial is true a close
 * button is added that reports the ad hidden.
 */
package com.solvarex.appygeek.advert;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygeek.R;

public class TestAdvertView extends AdvertView
{
	/**
	 * Static, so the success and failure cycle is shared by every instance: three loads succeed
	 * and the fourth fails, whichever views made them.
	 */
	private static int RND = 0;

	private View m_adview;

	public TestAdvertView(Context context, int type)
	{
		super(context, 99, "Test", type);

		int width = 0;
		int height = 0;

		if(type != 0)
		{
			DisplayMetrics m = getResources().getDisplayMetrics();

			// Sizes are in dp scaled by density; at density 2.0, case 2 gives 600 by 500 pixels. A
			// full type outside 1 to 4 leaves the rectangle at 0 by 0.
			switch(getFullType())
			{
				case 1:
					width = (int)(320 * m.density);
					height = (int)(50 * m.density);
					break;
				case 2:
					width = (int)(300 * m.density);
					height = (int)(250 * m.density);
					break;
				case 3:
					width = (int)(468 * m.density);
					height = (int)(60 * m.density);
					break;
				case 4:
					width = (int)(728 * m.density);
					height = (int)(90 * m.density);
					break;
			}
		}
		else
		{
			width = ViewGroup.LayoutParams.MATCH_PARENT;
			height = ViewGroup.LayoutParams.MATCH_PARENT;
		}

		ViewGroup view = (ViewGroup)createView(getContext(), width, height);

		if(isInterstitial())
		{
			View button = createCloseButton(getContext());
			view.addView(button);
		}

		m_adview = view;
	}

	/**
	 * Leaves params untouched.
	 */
	public static void getDefaultParams(String[] params, int type)
	{
	}

	@Override
	protected View getView()
	{
		return m_adview;
	}

	@Override
	protected void load(String appid, String id)
	{
		// Every fourth request fails, to exercise the fallback path
		postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// With RND at 3 before the increment it becomes 4, and since 4 % 4 is 0 this load
				// fails.
				if((++RND % 4) != 0)
				{
					notifySuccess();
					if(isInterstitial()) notifyInterstitialShown();
				}
				else
				{
					notifyFailure();
				}
			}
		}, 1000);
	}

	/**
	 * Package-visible so TestAffiliationView can reuse it; the rectangle takes the given size
	 * while the label always fills the whole frame.
	 */
	static View createView(Context context, int width, int height)
	{
		FrameLayout frame = new FrameLayout(context);
		frame.setBackgroundColor(Color.WHITE);

		View rect = new View(context);
		FrameLayout.LayoutParams rectParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
		rect.setLayoutParams(rectParams);
		rect.setBackgroundColor(Color.BLUE);

		TextView text = new TextView(context);
		FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		text.setLayoutParams(textParams);
		text.setTypeface(Typeface.DEFAULT_BOLD);
		text.setTextColor(Color.WHITE);
		text.setGravity(Gravity.CENTER);
		text.setText("TEST AD");

		frame.addView(rect);
		frame.addView(text);

		return frame;
	}

	private View createCloseButton(Context context)
	{
		ImageView button = new ImageView(context);
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.RIGHT);
		button.setLayoutParams(layout);
		button.setImageResource(R.drawable.closebox);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				notifyInterstitialHidden();
			}
		});

		return button;
	}
}
