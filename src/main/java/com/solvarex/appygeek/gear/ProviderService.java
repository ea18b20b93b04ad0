/*
 * Turns JSON requests from a connected peer into calls of the abstract onRequest and sends JSON
 * replies back over the socket. A successful onServiceConnectionResponse keeps the socket and
 * attaches this service to it. From then on, handleMessage reads each request's requestId,
 * methodName and args. Subclasses answer through sendResult or sendError, which wrap the payload
 * with the requestId and an errorCode of 0 or 1. Replies sent before a connection exists are only
 * logged.
 */
package com.solvarex.appygeek.gear;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.solvarex.appygeek.gear.util.JSONUtils;
import com.solvarex.appygeek.gear.util.Log;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProviderService extends SAAgent
{
	private final IBinder m_binder = new LocalBinder();
	private ProviderConnection m_connection;

	public class LocalBinder extends Binder
	{
		// nothing
	}

	public ProviderService()
	{
		super(ProviderService.class.getSimpleName(), ProviderConnection.class);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return m_binder;
	}

	@Override
	protected void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result)
	{
		// nothing
	}

	@Override
	protected void onServiceConnectionResponse(SASocket socket, int result)
	{
		if (result == 0)
		{
			// Only result 0 stores the socket; the cast holds because the constructor names
			// ProviderConnection as the socket class.
			m_connection = (ProviderConnection) socket;
			m_connection.setService(this);
		}
		else
			Log.e("Provider service connection failed");
	}

	public void sendResult(int requestId, JSONObject result)
	{
		JSONObject response = new JSONObject();
		JSONUtils.put(response, "requestId", requestId);
		JSONUtils.put(response, "errorCode", 0);
		JSONUtils.put(response, "result", result);
		sendResponse(requestId, response);
	}

	public void sendError(int requestId, String errorMessage)
	{
		JSONObject response = new JSONObject();
		JSONUtils.put(response, "requestId", requestId);
		JSONUtils.put(response, "errorCode", 1);
		// Appending an empty string turns a null message, as from an exception without one, into
		// the text "null".
		JSONUtils.put(response, "errorMessage", errorMessage + "");
		sendResponse(requestId, response);
	}

	private void sendResponse(int requestId, JSONObject response)
	{
		if (m_connection != null)
			m_connection.sendResponse(104, response.toString());
		else
			Log.e("Provider service is disconnected");
	}

	public void handleMessage(String msg)
	{
		try
		{
			JSONObject request = new JSONObject(msg);
			int requestId = request.getInt("requestId");
			String methodName = request.getString("methodName");
			JSONObject args = request.getJSONObject("args");
			// The inner try lets a failing onRequest still answer with an error for the parsed
			// requestId; a request that cannot be parsed has no id to reply to, so it is only
			// logged.
			try
			{
				onRequest(requestId, methodName, args);
			}
			catch (Exception e)
			{
				Log.e(e);
				sendError(requestId, e.getMessage());
			}
		}
		catch (JSONException e)
		{
			Log.e("Invalid consumer request:\n" + msg);
		}
	}

	public void handleError(String errorMessage, int errorCode)
	{
		Log.e(errorMessage + " (error " + errorCode + ")");
	}

	protected abstract void onRequest(int requestId, String methodName, JSONObject args) throws Exception;
}
