// Stand-in for A3L's DeviceRegistrar (Amazon's A3L library, not served): hands a registration's
// outcome to the callback.
package com.amazon.A3L.messaging.registration;

public class DeviceRegistrar
{
	public void sendCallBackResponse(OnInitCallback callback, String status, String message, Exception exception, String token)
	{
		callback.onInit(status, message, exception, token);
	}
}
