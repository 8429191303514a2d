/*
 * Plain holder for a file descriptor plus a byte range within it.
 */
package com.selmelia.Tools;

import java.io.FileDescriptor;

public class MAndroidFile 
{
	public FileDescriptor fd;
	public long nStartOffset;
	public long nLength;
}
