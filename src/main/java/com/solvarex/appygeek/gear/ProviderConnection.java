/*
 * Connects one accessory socket to a ProviderService. Incoming bytes become a String passed to the
 * attached service's handleMessage, and errors go to handleError. Replies go out as bytes on a
 * given channel. Until setService is called, and after the connection is lost, incoming traffic is
 * only logged.
 */
package com.solvarex.appygeek.gear;

import com.solvarex.appygeek.gear.util.Log;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;

public class ProviderConnection extends SASocket
{
	private ProviderService m_service;

	public ProviderConnection()
	{
		super(ProviderConnection.class.getSimpleName());
	}

	public void setService(ProviderService service)
	{
		Log.d("Provider service connected");
		m_service = service;
	}

	@Override
	protected void onServiceConnectionLost(int errorCode)
	{
		if (m_service != null)
		{
			Log.d("Provider service connection lost");
			// Clearing the reference makes later onReceive and onError calls log instead of
			// forwarding to a service.
			m_service = null;
		}
	}

	public void sendResponse(int channelId, String msg)
	{
		try
		{
			send(channelId, msg.getBytes());
		}
		catch (IOException e)
		{
			Log.e(e);
		}
	}

	@Override
	public void onReceive(int channelId, byte[] data)
	{
		if (m_service != null)
			m_service.handleMessage(new String(data));
		else
			Log.e("Provider service is disconnected");
	}

	@Override
	public void onError(int channelId, String errorMessage, int errorCode)
	{
		if (m_service != null)
			m_service.handleError(errorMessage, errorCode);
		else
			Log.e("Provider service is disconnected");
	}
}
