// Stand-in for A3L's RegistrationException (Amazon's A3L library, not served).
package com.amazon.A3L.messaging.exception;

public class RegistrationException extends Exception
{
	public RegistrationException(String message)
	{
		super(message);
	}
}
