/*
 * Offers static logging calls named like android.util.Log (v, d, i, w, e) that drop lines below a
 * global minimum level and pass the rest to an optional file logger. Nothing is written until
 * initLocalLog creates the LocalLog. After that, println formats a timestamped line, queues it in
 * a bounded in-memory list and calls the worker base class, whose work override drains the list
 * and appends it to the current .log file. A file is retired once it exceeds the size limit, and
 * when a new file starts the oldest .log files beyond the count limit are deleted.
 */
package com.lannozo.superapp4doctor.utils;

import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Formatter;
import java.util.LinkedList;

/**
 * <p>日志<p>
 */
public class LogFile
{
    /** Priority constant for the println method; use Log.v. */
    public static final int VERBOSE = 0;
    
    /** Priority constant for the println method; use Log.d. */
    public static final int DEBUG = 1;
    
    /** Priority constant for the println method; use Log.i. */
    public static final int INFO = 2;
    
    /** Priority constant for the println method; use Log.w. */
    public static final int WARN = 3;
    
    /** Priority constant for the println method; use Log.e. */
    public static final int ERROR = 4;
    
    /** Priority constant for the println method. */
    public static final int ASSERT = 5;
    
    /** close log **/
    public static final int OFF = 6;
    
    /** all log **/
    public static final int ALL = 0;
    
    /**
     * Minimum priority that println passes on. Setting OFF (6) drops everything, because the
     * highest constant, ASSERT, is 5.
     */
    private static int mLevel = VERBOSE;
    
    public static void setLevel(int logOff)
    {
        mLevel = logOff;
    }
    
    public static int getLevel()
    {
        return mLevel;
    }
    
    public static int v(String tag, String msg)
    {
        return println(VERBOSE, tag, msg);
    }
    
    public static int v(String tag, String msg, Throwable tr)
    {
        // The trace goes after a newline, so when getStackTraceString returns an empty string the
        // message still ends with that newline.
        return println(VERBOSE, tag, msg + '\n' + getStackTraceString(tr));
    }
    
    public static int d(String tag, String msg)
    {
        return println(DEBUG, tag, msg);
    }
    
    public static int d(String tag, String msg, Throwable tr)
    {
        return println(DEBUG, tag, msg + '\n' + getStackTraceString(tr));
    }
    
    public static int i(String tag, String msg)
    {
        return println(INFO, tag, msg);
    }
    
    public static int i(String tag, String msg, Throwable tr)
    {
        return println(INFO, tag, msg + '\n' + getStackTraceString(tr));
    }
    
    public static int w(String tag, String msg)
    {
        return println(WARN, tag, msg);
    }
    
    public static int w(String tag, String msg, Throwable tr)
    {
        return println(WARN, tag, msg + '\n' + getStackTraceString(tr));
    }
    
    public static int e(String tag, String msg)
    {
        return println(ERROR, tag, msg);
    }
    
    public static int e(String tag, String msg, Throwable tr)
    {
        return println(ERROR, tag, msg + '\n' + getStackTraceString(tr));
    }
    
    /**
     * Returns an empty string for a null throwable, or when any throwable in the cause chain is an
     * UnknownHostException. Otherwise it returns the full text printStackTrace produces, causes
     * included.
     */
    public static String getStackTraceString(Throwable tr)
    {
        if (tr != null)
        {
            Throwable local = tr;
            while (local != null)
            {
                if (local instanceof UnknownHostException)
                    return "";
                local = local.getCause();
            }
            StringWriter sw = new StringWriter();
            PrintWriter pw = newFastPrintWriter(sw, false, 256);
            tr.printStackTrace(pw);
            pw.flush();
            return sw.toString();
        }
        return "";
    }
    
    /**
     * Loads the platform's internal FastPrintWriter by reflection with the given buffer length. If
     * the class or constructor can't be loaded or called, the exception is printed and a plain
     * PrintWriter over the same writer is returned, which ignores bufferLen.
     */
    public static PrintWriter newFastPrintWriter(Writer wr, boolean autoFlush, int bufferLen) {
    	PrintWriter ret;
    	try {
    	    Class<?> clazz = Class.forName("com.android.internal.util.FastPrintWriter");
    	    Constructor<?> con = clazz.getDeclaredConstructor(new Class[] {
    	    		Writer.class, boolean.class, int.class });
    	    ret = (PrintWriter) con.newInstance(wr, autoFlush, bufferLen);
    	} catch (Exception e) {
    		e.printStackTrace();
    	    ret = new PrintWriter(wr, autoFlush);
    	}
    	return ret;
    }
    
    public static void initLocalLog(String filepath, int cacheLines, long maxFileSize, int maxFileCount)
    {
    	File file = new File(filepath);
    	if (!file.exists())
    	{
    		// The read, write and execute bits are granted to the owner only, and only when this
    		// call creates the directory.
    		file.mkdirs();
    		file.setReadable(true, true);
    		file.setWritable(true, true);
    		file.setExecutable(true, true);
    	}
    	
    	// Replaces any earlier LocalLog; println writes nothing to disk until this has run.
    	gLocalLog = new LocalLog(filepath, cacheLines, maxFileSize, maxFileCount);
    }
    
    public static void initLocalLog(String filepath)
    {
    	// The defaults are a 1024-line cache, a 524288-byte (512 KiB) file size limit and at most
    	// 10 log files.
    	initLocalLog(filepath, 1024, 512*1024, 10);
    }
    
    private static LocalLog gLocalLog = null;
    
    public static int println(int priority, String tag, String msg)
    {
        // Returns 0 whether or not the line was queued.
        if (priority >= mLevel && gLocalLog != null)
        {
        	gLocalLog.println(priority, tag, msg);
        }
        
        return 0;
    }

    /**
     * Collects formatted lines from any thread in memory and appends them from the work override
     * to .log files in one directory, named by timestamp. Files are rotated by size and pruned by
     * count.
     */
    public static class LocalLog extends SingleThreadWorker
    {
    	/**
    	 * Indexed by priority, so priorities 0 to 6 are accepted; 6 (OFF) is written with '?'.
    	 */
    	private static final String PRIORITY_CHAR = "VDIWEA?";
    	private LinkedList<String> mLog;
    	
    	/**
    	 * One Calendar is shared by every caller. It is mutable, so the formatting step locks on
    	 * it to stop another thread moving the time between setTimeInMillis and the field reads.
    	 */
    	private Calendar mNow;
    	
    	private String mCurrentFilePath;
    	private String mLogFileDirectory;
    	private long mMaxFileSize;
    	private int mMaxCacheLines;
    	private int mMaxFileCount;
    	
    	public LocalLog(String filepath, int cacheLines, long maxFileSize, int maxFileCount)
    	{
    		mLogFileDirectory = Utils.pathAddBackslash(filepath);
    		mMaxCacheLines = cacheLines;
    		mMaxFileSize = maxFileSize;
    		mMaxFileCount = maxFileCount;
    		
    		if (mMaxFileCount < 1)
    		{
    			mMaxFileCount = 1;
    		}
    		
    		mNow = Calendar.getInstance();
    		mLog = new LinkedList<String>();
    	}
    	
    	/**
    	 * 日志
    	 */
		public void println(int priority, String tag, String msg) 
    	{
    		// The line is dropped without notice when caching is disabled (cacheLines of 0 or
    		// less), when the priority has no letter, or when msg is null. A null tag is written
    		// as empty.
    		if (mMaxCacheLines <= 0
    			|| priority < 0 || priority >= PRIORITY_CHAR.length()
    			|| msg == null)
    		{
    			return;
    		}
    		
    		StringBuilder logLine = new StringBuilder(tag == null ? msg.length() + 32 : tag.length());
    		
    		Formatter formatter = new Formatter(logLine);
    		synchronized (mNow)
    		{
    		// Calendar months are zero-based, hence MONTH + 1 in the format call.
    		mNow.setTimeInMillis(System.currentTimeMillis());
    		//0000-00-00 00:00:00:000: V/TAG: logstring
    		formatter.format("%04d-%02d-%02d %02d:%02d:%02d:%03d: %c/%s: %s", 
    				mNow.get(Calendar.YEAR),
    				mNow.get(Calendar.MONTH) + 1,
    				mNow.get(Calendar.DAY_OF_MONTH),
    				mNow.get(Calendar.HOUR_OF_DAY),
    				mNow.get(Calendar.MINUTE),
    				mNow.get(Calendar.SECOND),
    				mNow.get(Calendar.MILLISECOND),
    				PRIORITY_CHAR.charAt(priority),
    				(tag == null) ? "" : tag,
    				msg);
    		}
    		
    		synchronized(mLog)
    		{
    			mLog.add(formatter.toString());
    			
    			// Keeps at most mMaxCacheLines pending lines by dropping the oldest. With 1024
    			// lines and a writer that has fallen behind, the 1025th line pushes out the first.
    			while (mLog.size() > mMaxCacheLines)
    			{
    				mLog.remove();
    			}
    		}
    		
    		// Calls the SingleThreadWorker base; work() below is the override that empties mLog.
    		newTask();
    	}
    	
    	@Override
    	protected void work(Object tls)
    	{
    		// The size check outside the lock only decides whether to loop again. The list is
    		// copied and cleared under the lock, so file writes don't block println, and lines
    		// added during a write are picked up on the next pass.
    		while (mLog.size() > 0)
    		{
    			Object[] output = null;
        		synchronized(mLog)
        		{
        			if (mLog.size() > 0)
        			{
        				output = mLog.toArray();
        				mLog.clear();
        			}
        		}

        		if (output != null)
        		{
        			write(output);
        		}    			
    		}
    	}

    	private void write(Object[] strings)
    	{
    		// A new file is started on the first write and after the previous file passed the size
    		// limit. Old files are pruned first, and the new name is the current time in
    		// milliseconds plus .log.
    		if (TextUtils.isEmpty(mCurrentFilePath))
    		{
    			cleanup();
    			mCurrentFilePath = mLogFileDirectory + System.currentTimeMillis() + ".log"; 
    		}
    		
    		File file = new File(mCurrentFilePath);
    		boolean needCreateNewFile = false;
    		BufferedWriter bw = null;
    		try
    		{
    			if (file.exists() == false)
    			{
    				file.createNewFile();
    			}
    			
    			bw = new BufferedWriter(new FileWriter(file, true));
    			for (int i = 0; i < strings.length; i++)
    			{
    				bw.write(strings[i].toString());
    				bw.newLine();
    			}
    			
    			bw.close();
    			bw = null;
    			
    			// The size is checked after the batch is appended, so a file can exceed
    			// mMaxFileSize by up to one batch. With a 524288-byte limit, a file at 524000
    			// bytes that receives 400 bytes ends at 524400, and the next write starts a new
    			// file.
    			if (file.length() > mMaxFileSize)
    			{
    				needCreateNewFile = true;
    			}
    			
    			if (needCreateNewFile)
    			{
    				mCurrentFilePath = null;
    			}
    		}
    		catch(Exception e)
    		{
    			// The failure is only printed: the batch is lost, and mCurrentFilePath is kept
    			// unless it was already cleared.
    			e.printStackTrace();
    		}
    		finally
    		{
    			if (bw != null)
    			{
    				try
    				{
    					bw.close();
    					bw = null;
    				} catch (IOException e)
    				{
    					e.printStackTrace();
    				}
    			}
    		}
    	}
    	
    	private void cleanup()
    	{
    		File directory = new File(mLogFileDirectory);
    		// Only entries that are not directories and whose text after the last dot is exactly
    		// "log" are counted.
    		File [] files = directory.listFiles(new FileFilter()
			{
				@Override
				public boolean accept(File file)
				{
					if (file.isDirectory() == false)
					{
						String filename = file.getName();
						
						int idx = filename.lastIndexOf('.');
						if (idx != -1)
						{
							return filename.substring(idx + 1).equals("log");
						}
					}
					
					return false;
				}
    		});
    		
    		// listFiles returns null when the directory can't be read, and then nothing is pruned.
    		if (files != null && files.length > mMaxFileCount)
    		{
    			// Names are millisecond timestamps, so for names of equal length ascending name
    			// order is oldest first. The directory branches never apply, because the filter
    			// already excludes directories.
    			Arrays.sort(files, new Comparator<File>()
    			{
					@Override
					public int compare(File lhs, File rhs)
					{
						if (lhs.isDirectory() && rhs.isFile())
						{
							return -1;
						}
						else if (lhs.isFile() && rhs.isDirectory())
						{
							return 1;
						}
						
						return lhs.getName().compareTo(rhs.getName());
					}
    			});
    			
    			// Deletes the oldest surplus: 12 files with a limit of 10 removes the first 2.
    			// This runs before the new file is created, so up to mMaxFileCount + 1 .log files
    			// can exist afterwards.
    			int select = files.length - mMaxFileCount;
    			
    			for (int i = 0; i < select; i++)
    			{
    				files[i].delete();
    			}
    		}
    	}
    }
}
