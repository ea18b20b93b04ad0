/*
 * Lazily created process-wide singleton that forwards the network-permission check and the
 * preinstall id to a caller-supplied listener. With no listener set, it answers false and an empty
 * string.
 */
package com.cm.kinfoc;

public class ChooseCallerHelper {

	private static ChooseCallerHelper sInstance = null;

	public OnDebugListener mOnChooserListener;

	public static class OnDebugListener {

		public boolean hasAccessNetworkPerm() {
			return false;
		}

		public String getPreinstallId() {
			return "";
		}
	}

	/**
	 * Synchronized so concurrent first calls share one instance.
	 */
	public static synchronized ChooseCallerHelper getInstance() {
		if (sInstance == null) {
			sInstance = new ChooseCallerHelper();
		}
		return sInstance;
	}

	private ChooseCallerHelper() {
	}

	public void setOnChooserListener(OnDebugListener listener) {
		mOnChooserListener = listener;
	}

	public boolean hasAccessNetworkPerm() {

		if (mOnChooserListener != null) {
			return mOnChooserListener.hasAccessNetworkPerm();
		}
		return false;
	}

	public String getPreinstallId() {

		if (mOnChooserListener != null) {
			return mOnChooserListener.getPreinstallId();
		}
		return "";
	}
}
