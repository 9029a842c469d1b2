/*
 * Holds the outcome of a web service call: an integer result code, the payload, an exception, an
 * error code and a response id. Callers set and read these through package-private accessors.
 */
package com.elmelia.ads.lightweight;

class WebServiceResult {

	// 4 = NO_RESULT, see toString()
	private int resultCode = 4;
	private Object data = null;
	private Exception error = null;
	private int responseId = 0;
	private LVDOConstants.LVDOErrorCode errorCode = null;


	int getResponseId() {
		return responseId;
	}
	void setResponseId(int responseId) {
		this.responseId = responseId;
	}
	
	int getResultCode() {
		return resultCode;
	}
	void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
	
	Object getData() {
		return data;
	}
	void setData(Object data) {
		this.data = data;
	}
	
	void setError(Exception error) {
		this.error = error;
	}
	
	LVDOConstants.LVDOErrorCode getErrorCode() {
		return errorCode;
	}
	void setErrorCode(LVDOConstants.LVDOErrorCode errorCode) {
		this.errorCode = errorCode;
	}
	
	@Override
	public String toString() {
		// Codes 0 to 5 have names; any other value, including a negative one, prints as UNDEFINED.
		switch(resultCode){
		case 0:
			return "WebServiceResult:SUCCESS";
		case 1:
			return "WebServiceResult:ERROR_NETWORK_TIMEOUT";
		case 2:
			return "WebServiceResult:ERROR";
		case 3:
			return "WebServiceResult:ERROR_NETWORK_NOT_AVAILABLE";
		case 4:
			return "WebServiceResult:NO_RESULT";
		case 5:
			return "WebServiceResult:ERROR_NETWORK_FAILED";
		}
		return "WebServiceResult:UNDEFINED";
	}
}
