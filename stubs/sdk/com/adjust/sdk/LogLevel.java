// Stand-in for the Adjust SDK (attribution service): its log levels (the one the tree sets).
package com.adjust.sdk;

public enum LogLevel
{
	VERBOSE
}
