// Stand-in for the OpenUDID library (not served): one random id for this install's process.
package org.OpenUDID;

import java.util.UUID;

public class OpenUDID_manager
{
	private static final String id = UUID.randomUUID().toString().replace("-", "");

	public static String getOpenUDID()
	{
		return id;
	}
}
