/*
 * Test native ad source that returns a fixed TestNativeAd synchronously from load, with no network
 * involved. The ad never expires and returns constant texts, resource-style image references and a
 * 3.5 rating; its sponsored label and icon come from app resources. Registering views makes each
 * one open the browser when clicked, and unregistering removes the listener and makes the view
 * non-clickable again.
 */
package com.solvarex.appygeek.advert;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.solvarex.appygeek.BaseActivity;
import com.solvarex.appygeek.R;

public class TestNativeAdLoader extends NativeAdLoaderBase
{
	public TestNativeAdLoader(Context context)
	{
		super(context, 99, "Test");
	}

	public static void getDefaultParams(String[] params)
	{
	}

	@Override
	protected void load(String appid, String id)
	{
		notifySuccess(new TestNativeAd(getContext()));
	}

	private static class TestNativeAd extends NativeAdBase
	{
		public TestNativeAd(Context context)
		{
			super(context);
		}

		@Override
		public boolean isExpired()
		{
			return false;
		}

		/**
		 * Holds no resources, so there is nothing to release.
		 */
		@Override
		public void destroy()
		{
		}

		@Override
		public String getTitle()
		{
			return "Test title";
		}

		@Override
		public String getDescription()
		{
			return "Test description";
		}

		@Override
		public String getIconUrl()
		{
			return "res://icon";
		}

		@Override
		public String getImageUrl()
		{
			return "res://default_image_big";
		}

		@Override
		public float getRating()
		{
			return 3.5f;
		}

		@Override
		public String getAction()
		{
			return "Test action";
		}

		@Override
		public String getInformationMessage()
		{
			Resources resources = getResources();
			return resources.getString(R.string.edito_sponsored);
		}

		@Override
		public Drawable getInformationIcon()
		{
			Resources resources = getResources();
			return resources.getDrawable(R.drawable.ic_adchoices);
		}

		@Override
		public String getInformationUrl()
		{
			return "http://www.foo.com";
		}

		@Override
		protected void registerView(View root, View[] views)
		{
	        View.OnClickListener listener = new View.OnClickListener()
	        {
				@Override
				public void onClick(View v)
				{
					BaseActivity.openBrowser(getContext(), "http://www.foo.com", null);
				}
	        };

	        // All passed views share one listener; root gets it only if it is also in views.
	        for(View view : views)
	        {
	            view.setOnClickListener(listener);
	        }
		}

		@Override
		protected void unregisterView(View root, View[] views)
		{
	        for(View view : views)
	        {
	        	view.setOnClickListener(null);
	            view.setClickable(false);
	        }
		}
	}
}
