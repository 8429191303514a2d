// Stand-in for the Pushwoosh SDK v6 (push service): the tags handed to Pushwoosh.setTags.
package com.pushwoosh.tags;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Copies the tags gathered by putAll into an unmodifiable map, which Pushwoosh.setTags merges into
 * its own.
 */
public class TagsBundle
{
	public final Map<String, Object> tags;

	TagsBundle(Map<String, Object> tags)
	{
		this.tags = Collections.unmodifiableMap(new LinkedHashMap<>(tags));
	}

	public static class Builder
	{
		private final Map<String, Object> tags = new LinkedHashMap<>();

		public Builder putAll(JSONObject json)
		{
			for (Iterator<String> keys = json.keys(); keys.hasNext();)
			{
				String key = keys.next();
				try
				{
					tags.put(key, json.get(key));
				}
				catch (JSONException e)
				{
					throw new IllegalStateException(e);
				}
			}
			return this;
		}

		public TagsBundle build()
		{
			return new TagsBundle(tags);
		}
	}
}
