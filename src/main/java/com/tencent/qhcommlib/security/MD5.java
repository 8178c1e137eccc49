package com.tencent.qhcommlib.security;

import java.security.NoSuchAlgorithmException;

/**
 * This class implements the MD5 message digest algorithm.
 * You can use it to generate 128-bit digests.
 */
public final class MD5 extends Digest
{
	
	/**
	 * Constructor.
	 * @throws NoSuchAlgorithmException
	 */
	public MD5() throws NoSuchAlgorithmException
	{
		// Passes the standard algorithm name to Digest. Construction fails if the platform has no
		// MD5 provider.
		super("MD5");
	}
	
}
