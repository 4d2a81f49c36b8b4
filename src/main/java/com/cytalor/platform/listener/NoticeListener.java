package com.cytalor.platform.listener;

/**
 * Receives the status codes of the SDK's notice broadcasts (see Constants).
 */
public interface NoticeListener {
	public void noticeResult(int resultCode);
}
