// Stand-in for A3L's registration callback (Amazon's A3L library, not served).
package com.amazon.A3L.messaging.registration;

public interface OnInitCallback
{
	/** status is "SUCCESS" (with the token) or "FAIL" (with a message and the exception). */
	void onInit(String status, String message, Exception exception, String token);
}
