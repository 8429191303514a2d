// Stand-in for A3L's TopicSubscriptionException (Amazon's A3L library, not served).
package com.amazon.A3L.messaging.exception;

public class TopicSubscriptionException extends RuntimeException
{
	public TopicSubscriptionException(String message)
	{
		super(message);
	}
}
