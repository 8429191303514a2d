// Stand-in for A3L's TopicUnsubscriptionException (Amazon's A3L library, not served).
package com.amazon.A3L.messaging.exception;

public class TopicUnsubscriptionException extends RuntimeException
{
	public TopicUnsubscriptionException(String message)
	{
		super(message);
	}
}
