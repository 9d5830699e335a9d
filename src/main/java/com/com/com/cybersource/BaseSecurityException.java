/*
 * Root checked exception for the security code, which also holds process-wide static logging
 * settings: a debug level and stream, and a time level and stream. Callers set a channel through
 * the setter methods. logDebug and logTime then write a line only when the message level is at or
 * below the configured level. Both streams start as standard output with level zero, so until
 * configured only messages of level zero or lower appear.
 */
package com.com.com.cybersource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class BaseSecurityException extends Exception
{

    public static int            debugLevel  = 0;
    public static int            timeLevel   = 0;
    /**
     * Set only by setTimeStream, and logTime subtracts it, so before that call elapsed times count
     * from the epoch.
     */
    public static long           startTime;
    public static long           elapsedTime;

    public static FileOutputStream debugFile = null;
    public static FileOutputStream timeFile  = null;

    public static OutputStream   debugStream = System.out;
    public static OutputStream   timeStream  = System.out;

    public BaseSecurityException(String message) {
        super(message);
    }

    public BaseSecurityException(String message, Throwable e) {
        super(message, e);
    }

    public static void setDebugFile(int level, String fileName) {
        debugLevel = level;
        try {
            // The new file is opened before the old one is closed. If opening fails, the level has
            // already changed but the previous stream stays in use.
            FileOutputStream oldFile = debugFile;
            debugFile = new FileOutputStream(fileName, true);
            debugStream = debugFile;
            if (oldFile != null) {
                oldFile.close();
            }
        } catch (IOException e) {
            System.out.println("Unable to create Security Debug File.");
            System.out.println("Check File Read/Write permissions.");
            e.printStackTrace();
        }
    }

    public static void setDebugStream(int level, OutputStream outStream) {
        debugLevel = level;
        debugStream = outStream;
    }

    public static void setTimeStream(int level, OutputStream outStream) {
        timeLevel = level;
        timeStream = outStream;
        startTime = System.currentTimeMillis();
    }

    public static void logDebug(int level, String message) {
        if (level <= debugLevel) {
            String msg = message + "\n";
            try {
                debugStream.write(msg.getBytes());
            } catch (IOException e) {
                System.out.println(" Unable to write to the security debug file. ");
                System.out.println(" Check File Write Permissions. ");
                e.printStackTrace();
            }
        }
    }

    public static void logTime(int level, String message) {
        if (level <= timeLevel) {
            // Example: a startTime of 1000 and a current time of 1250 give the line "250 :
            // message".
            elapsedTime = System.currentTimeMillis() - startTime;
            String msg = elapsedTime + " : " + message + "\n";
            try {
                timeStream.write(msg.getBytes());
            } catch (IOException e) {
                System.out.println(" Unable to write to the security time file. ");
                System.out.println(" Check File Write Permissions. ");
                e.printStackTrace();
            }
        }
    }

    public static void logException(Exception e) {
        // Stack traces are written only above debug level 3, through an autoflushing writer on the
        // debug stream.
        if (debugLevel > 3) {
            PrintWriter writer = new PrintWriter(debugStream, true);
            e.printStackTrace(writer);
        }
    }

}
