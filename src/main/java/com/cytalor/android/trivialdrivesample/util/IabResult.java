package com.cytalor.android.trivialdrivesample.util;

import java.io.Serializable;

/**
 * Outcome of a billing operation: a Google Play response code (0 is OK) and a message.
 */
public class IabResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
