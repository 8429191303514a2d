// Stand-in for the Pushwoosh SDK v6 (push service, not reachable here). It keeps what it is given:
// the ids, whether registration was asked for, and the tags set (merged as the service would);
// the hardware id is made once, as the SDK makes one per device.
package com.pushwoosh;

import com.pushwoosh.tags.TagsBundle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Pushwoosh
{
	private static final Pushwoosh instance = new Pushwoosh();

	public String senderId;
	public String appId;
	/** The app id registration was asked for with, null until then. */
	public String registeredAppId;
	public final Map<String, Object> tags = new LinkedHashMap<>();
	private final String hwid = UUID.randomUUID().toString();

	public static Pushwoosh getInstance()
	{
		return instance;
	}

	public synchronized void setSenderId(String senderId)
	{
		this.senderId = senderId;
	}

	public synchronized void setAppId(String appId)
	{
		this.appId = appId;
	}

	public synchronized void registerForPushNotifications()
	{
		registeredAppId = appId;
	}

	public String getHwid()
	{
		return hwid;
	}

	public synchronized void setTags(TagsBundle bundle)
	{
		tags.putAll(bundle.tags);
	}
}
