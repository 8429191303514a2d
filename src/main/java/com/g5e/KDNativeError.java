package com.g5e;

/**
 * An OpenKODE error code (KD_E*) for the engine: 1 EACCES, 5 EAGAIN, 6 EALREADY, 17 EINVAL, 18 EIO,
 * 24 ENOENT, 27 ENOSYS, 28 ENOTCONN, 29 ENO_DATA, 31 EOPNOTSUPP, 33 EPERM, 36 ETIMEDOUT.
 */
public class KDNativeError extends RuntimeException
{
	private final int m_Error;

	public KDNativeError(int error)
	{
		super("KD error " + error);
		m_Error = error;
	}

	public int getError()
	{
		return m_Error;
	}
}
