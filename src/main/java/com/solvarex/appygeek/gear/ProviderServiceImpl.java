/*
 * Answers peer requests by forwarding them to RemoteService over an AIDL binding and turning its
 * asynchronous callbacks into JSON replies. onRequest binds on demand and blocks the calling
 * thread up to five seconds until onServiceConnected stores the interface and notifies on
 * m_connection. Each method name then maps to one remote call carrying the requestId and
 * m_callback. The callback converts Bundles, Bundle lists and Bitmaps to JSON and passes them to
 * sendResult, or to sendError for remote failures, so the requestId ties each reply to its
 * request. platformRequest is the only method that replies at once.
 */
package com.solvarex.appygeek.gear;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.solvarex.appygeek.gear.util.JSONUtils;
import com.solvarex.appygeek.gear.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.BindException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProviderServiceImpl extends ProviderService
{
	private IRemoteService m_service;
	private boolean m_bound;
	/**
	 * Also serves as the monitor onRequest waits on until the binding completes.
	 */
	private ServiceConnection m_connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			Log.d("Master service connected");
			m_service = IRemoteService.Stub.asInterface(service);
			// Wakes a request thread waiting in onRequest now that m_service is set.
			synchronized (m_connection)
			{
				m_connection.notifyAll();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			Log.d("Master service disconnected");
			m_service = null;
		}
	};
	private IRemoteServiceCallback.Stub m_callback = new IRemoteServiceCallback.Stub()
	{
		@Override
		public void onConfigReceived(int requestId, Bundle config)
		{
			JSONObject result = new JSONObject();
			JSONUtils.put(result, "config", toJSONObject(config));
			sendResult(requestId, result);
		}

		@Override
		public void onHomeReceived(int requestId, List<Bundle> tags)
		{
			JSONObject result = new JSONObject();
			JSONUtils.put(result, "tags", toJSONArray(tags));
			sendResult(requestId, result);
		}

		@Override
		public void onFlowReceived(int requestId, List<Bundle> flow)
		{
			JSONObject result = new JSONObject();
			JSONUtils.put(result, "flow", toJSONArray(flow));
			sendResult(requestId, result);
		}

		@Override
		public void onNewsReceived(int requestId, Bundle news)
		{
			JSONObject result = new JSONObject();
			JSONUtils.put(result, "news", toJSONObject(news));
			sendResult(requestId, result);
		}

		@Override
		public void onProviderIconReceived(int requestId, Bitmap bmp)
		{
			JSONObject result = new JSONObject();
			JSONUtils.put(result, "imageData", encode(bmp));
			sendResult(requestId, result);
		}

		@Override
		public void onImageReceived(int requestId, Bitmap bmp)
		{
			JSONObject result = new JSONObject();
			JSONUtils.put(result, "imageData", encode(bmp));
			sendResult(requestId, result);
		}

		@Override
		public void onThrowException(int requestId, String errorMessage)
		{
			Log.e(errorMessage);
			sendError(requestId, errorMessage);
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		unbindService();
		super.onDestroy();
	}

	private void bindService()
	{
		Log.d("Connecting master service");
		Intent intent = new Intent(this, RemoteService.class);
		bindService(intent, m_connection, BIND_AUTO_CREATE);
		// Recorded so onDestroy only unbinds a connection that was requested.
		m_bound = true;
	}

	private void unbindService()
	{
		Log.d("Disconnecting master service");
		// Nothing to unbind if no request ever bound it.
		if (m_bound) unbindService(m_connection);
	}

	@Override
	protected void onRequest(int requestId, String methodName, JSONObject args) throws Exception
	{
		if (m_service == null)
		{
			bindService();
			synchronized (m_connection)
			{
				try
				{
					// Waits at most 5000 ms. A timeout or interrupt falls through to the null
					// check below, which throws a BindException that handleMessage reports through
					// sendError.
					m_connection.wait(5000);
				}
				catch (InterruptedException e)
				{
					// nothing
				}
			}
		}
		if (m_service == null)
			throw new BindException("Service connection timeout");

		if (methodName.equals("getConfig"))
		{
			String applicationId = args.getString("applicationId");
			int width = args.getInt("width");
			int height = args.getInt("height");
			m_service.getConfig(requestId, applicationId, width, height, m_callback);
		}
		else if (methodName.equals("getHome"))
			m_service.getHome(requestId, m_callback);
		else if (methodName.equals("getFlow"))
		{
			// Missing tagId and size default to 0 and 10; a missing tagName is passed on as null.
			int tagId = args.optInt("tagId", 0);
			String tagName = args.optString("tagName", null);
			int size = args.optInt("size", 10);
			m_service.getFlow(requestId, tagId, tagName, size, m_callback);
		}
		else if (methodName.equals("getNews"))
		{
			int tagId = args.optInt("tagId", 0);
			String tagName = args.optString("tagName", null);
			int newsId = args.getInt("newsId");
			m_service.getNews(requestId, tagId, tagName, newsId, m_callback);
		}
		else if (methodName.equals("getProviderIcon"))
		{
			int provId = args.getInt("provId");
			int size = args.getInt("size");
			// size == dp
			size /= getResources().getDisplayMetrics().density;
			m_service.getProviderIcon(requestId, provId, size, m_callback);
		}
		else if (methodName.equals("getImage"))
		{
			String url = args.getString("url");
			// -1 marks an absent dimension; RemoteService.getImage picks its loading path from
			// which ones are set.
			int width = args.optInt("width", -1);
			int height = args.optInt("height", -1);
			m_service.getImage(requestId, url, width, height, m_callback);
		}
		else if (methodName.equals("platformRequest"))
		{
			String url = args.getString("url");
			platformRequest(url);
			// No remote callback follows for this method, so an empty result is sent here.
			sendResult(requestId, new JSONObject());
		}
		else
			throw new IllegalArgumentException("Unknown method " + methodName);
	}

	private JSONObject toJSONObject(Bundle b)
	{
		JSONObject o = new JSONObject();
		// Copies every key of the Bundle into one flat JSON object.
		for (String key : b.keySet())
			JSONUtils.put(o, key, b.get(key));
		return o;
	}

	private JSONArray toJSONArray(List<Bundle> lb)
	{
		JSONArray a = new JSONArray();
		for (Bundle b : lb)
			a.put(toJSONObject(b));
		return a;
	}

	private String encode(Bitmap bmp)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 0 /*ignored*/, out);
		// NO_WRAP keeps the Base64 text free of line breaks so it fits in a JSON string.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	private void platformRequest(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// A service context needs NEW_TASK to start an activity; CLEAR_TASK clears the target's
		// existing task first.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
}
