package com.cytalor.android.trivialdrivesample.util;

/**
 * Thrown by the synchronous billing calls; carries the failing result.
 */
public class IabException extends Exception {
	private static final long serialVersionUID = 1L;

	private IabResult mResult;

	public IabException(IabResult result) {
		this(result, null);
	}

	public IabException(IabResult result, Exception cause) {
		super(result.getMessage(), cause);
		mResult = result;
	}

	public IabResult getResult() {
		return mResult;
	}
}
