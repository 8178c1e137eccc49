package com.tencent.qhcommlib.utils;

import com.tencent.qhcommlib.security.CRC64;
import com.tencent.qhcommlib.security.Digest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

/**
 * Static digest and checksum helpers. The plain overloads return null on any failure, while the
 * OrThrow overloads let the caller see the cause.
 */
public final class SecurityUtils
{
    private final static String TAG = SecurityUtils.class.getSimpleName();

    private SecurityUtils()
    {
    }

    /**
     * String digest with {@code MD5} algorithm.
     * <p>
     * 
     * @param s
     *            the specified string.
     * @return digest string, or {@code null} if digest fails.
     */
    public static String digest( final String s )
    {
        return digest( s, "MD5" );
    }

    /**
     * String digest.
     * <p>
     * 
     * @param s
     *            the specified string
     * @param algorithm
     *            {@link Digest}
     * @return digest string, or {@code null} if digest fails.
     */
    public static String digest( final String s, final String algorithm )
    {
        // A null string gives null. An unknown algorithm name is swallowed and also gives null, so
        // callers cannot tell the two cases apart.
        String tmpStr = null;
        if( s != null )
        {
            try
            {
                tmpStr = digestOrThrow( s, algorithm );
            }
            catch( NoSuchAlgorithmException e )
            {
                // ignore
            }
        }
        return tmpStr;
    }

    /**
     * String digest with {@code MD5} algorithm.
     * <p>
     * 
     * @param s
     *            the specified string
     * @return digest string, or {@code null} String
     * @throws NoSuchAlgorithmException
     */
    public static String digestOrThrow( final String s ) throws NoSuchAlgorithmException
    {
        return digestOrThrow( s, "MD5" );
    }

    /**
     * String digest.
     * <p>
     * 
     * @param s
     *            the specified string
     * @param algorithm
     *            {@link Digest}
     * @return digest string, or {@code null} String
     * @throws NoSuchAlgorithmException
     */
    public static String digestOrThrow( final String s, final String algorithm )
            throws NoSuchAlgorithmException
    {
        return s == null ? null : new Digest( algorithm ).digest( s );
    }

    /**
     * File digest with {@code MD5} algorithm.
     * <p>
     * 
     * @param file
     *            the specified file
     * @return digest of the file, or {@code null} if digest fails.
     */
    public static String digest( final File file )
    {
        return digest( file, "MD5" );
    }

    /**
     * File digest.
     * <p>
     * 
     * @param file
     *            the specified file
     * @param algorithm
     *            {@link Digest}
     * @return digest of the file, or {@code null} if digest fails.
     */
    public static String digest( final File file, final String algorithm )
    {
        String tmpStr = null;
        // Missing paths and directories give null without opening a stream. If the file vanishes
        // after this check, the resulting IOException is swallowed and the result is still null.
        if( file != null && file.exists() && file.isFile() )
        {
            try
            {
                tmpStr = digestOrThrow( file, algorithm );
            }
            catch( IOException e )
            {
            }
            catch( NoSuchAlgorithmException e )
            {
            }
        }
        return tmpStr;
    }

    /**
     * File digest with {@code MD5} algorithm.
     * <p>
     * 
     * @param file
     *            the specified file
     * @return digest of the file, or {@code null} String
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public static String digestOrThrow( final File file ) throws IOException,
            NoSuchAlgorithmException
    {
        return digestOrThrow( file, "MD5" );
    }

    /**
     * File digest.
     * <p>
     * 
     * @param file
     *            the specified file
     * @param algorithm
     *            {@link Digest}
     * @return digest of the file, or {@code null} String
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public static String digestOrThrow( final File file, final String algorithm ) throws IOException,
            NoSuchAlgorithmException
    {
        // A null file returns null rather than throwing. A missing file surfaces as
        // FileNotFoundException from the stream constructor.
        if( file == null )
        {
            return null;
        }
        
        InputStream fis = null;
        try
        {
            fis = new FileInputStream( file );
            return new Digest( algorithm ).digest( fis );
        }
        finally
        {
            // Runs whether digesting succeeded or threw. A failure while closing is dropped so it
            // cannot replace the digest result or the exception already in flight.
            if( fis != null )
            {
                try
                {
                    fis.close();
                }
                catch( IOException e )
                {
                }
            }
        }
    }

    /**
     * CRC64 checksum.
     * 
     * @param buffer
     *            The bytes in.
     * @return the result
     */
    public static long crc64( final byte[] buffer )
    {
        return CRC64.getValue( buffer );
    }

    /**
     * CRC64 checksum.
     * 
     * @param in
     *            The strings in.
     * @return the result
     */
    public static long crc64( final String in )
    {
        return CRC64.getValue( in );
    }
}
