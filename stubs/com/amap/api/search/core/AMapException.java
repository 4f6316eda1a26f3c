// Stand-in for the AMap search SDK's AMapException: a failed search, with its message for the user.
package com.amap.api.search.core;

public class AMapException extends Exception {
	public AMapException(String errorMessage) {
		super(errorMessage);
	}

	public String getErrorMessage() {
		return getMessage();
	}
}
