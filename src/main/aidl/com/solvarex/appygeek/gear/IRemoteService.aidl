package com.solvarex.appygeek.gear;

import com.solvarex.appygeek.gear.IRemoteServiceCallback;

interface IRemoteService
{
	void getConfig(int requestId, String applicationId, int width, int height, IRemoteServiceCallback callback);

	void getHome(int requestId, IRemoteServiceCallback callback);

	void getFlow(int requestId, int tagId, String tagName, int size, IRemoteServiceCallback callback);

	void getNews(int requestId, int tagId, String tagName, int newsId, IRemoteServiceCallback callback);

	void getProviderIcon(int requestId, int provId, int size, IRemoteServiceCallback callback);

	void getImage(int requestId, String url, int width, int height, IRemoteServiceCallback callback);
}
