// Stand-in for the in-app billing helper's result class (IabResult); it is not the real billing library.
// A response code and a message; 0 is success, anything else a failure.
package it.alnotec.brokenworld.util;

public class IabResult {
	public int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.RESPONSE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public String toString() {
		return mMessage + " (response: " + mResponse + ")";
	}
}
