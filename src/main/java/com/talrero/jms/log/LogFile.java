/*
 * Writes log messages as formatted text lines to standard output, standard error or an appended
 * file named by the configuration. Log.setDestination constructs it and calls open, which chooses
 * the writer, the timestamp pattern and whether thread names are shown. publish then formats each
 * LogMessage and flushes it at once, and close flushes and releases the writer. The Date and
 * SimpleDateFormat fields are reused across calls, so format and publish are synchronized on the
 * instance.
 */
package com.talrero.jms.log;

import com.talrero.jms.WmJMSConfig;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The logs will be directed to log file stream
 * with standard format log/event date formatter (in default) or pre-configured local formatter.
 */
public class LogFile implements LogDestination
{
	private boolean threadId;
        /**
         * Reused for every message and reset with setTime; format is synchronized so concurrent
         * calls can't overwrite each other's time.
         */
        private Date             date = new Date();
        private String           lineSeparator = System.getProperty("line.separator");
        private SimpleDateFormat formatter = null;
        private final FieldPosition startPosition = new FieldPosition(0);
  
  /**
   * This default pattern stays in effect if open can't build the configured one.
   */
  LogFile() {
       // Use simple format in default
       formatter = new SimpleDateFormat();
  }

  private synchronized String format(LogMessage message)
  {
    StringBuffer sb = new StringBuffer();

    date.setTime(message.getMillis());
    formatter.format(date, sb, startPosition);
    sb.append(" ");
    
    if (threadId){
        sb.append(Thread.currentThread().getName());
        sb.append(" ");
    }

    String category = message.getCategoryName();
    if (null != category)
    {
      sb.append("[");
      sb.append(category);
      sb.append("] ");
    }

    sb.append(Log.parseLevel(message.getLevel()));
    sb.append(": ");
    sb.append(message.getMessage());
    
    Object arg = message.getArgument();
    if (null != arg)
    {
      sb.append(lineSeparator);
      // A Throwable is written as its full stack trace, captured in memory; any other argument
      // uses toString.
      if (arg instanceof Throwable) {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(bs);
        ((Throwable)arg).printStackTrace(pw);
        pw.flush();
        sb.append(bs.toString());
      }
      else 
        sb.append(arg.toString());
    }
    sb.append(lineSeparator);
    return sb.toString();
  }
  
  private Writer writer = null;

  /**
   * Open the log file destination.
   */
  public void open() {
    String filename = WmJMSConfig.getLogFileName();

    // Exactly "System.out" or "System.err" selects a standard stream; any other value is a file
    // path opened in append mode, so earlier output is kept.
    if (filename.equals("System.out")) 
      writer = new PrintWriter(System.out);
    else if (filename.equals("System.err"))
      writer = new PrintWriter(System.err);
    else {
      try {
          writer = new BufferedWriter(new FileWriter(filename, true));
      }
      catch (IOException ex) {
          System.err.println("Can't open log file " + filename + ": " + ex);
          // If the file can't be opened, output falls back to standard error and logging
          // continues.
          writer = new PrintWriter(System.err);
      }
    }

    String format = WmJMSConfig.getLogTimestampFormat();
    try {
      formatter = new SimpleDateFormat(format);
    }
    catch (Exception e) {
      System.err.println("Unable to set log formatter to: " + format);
    }
    threadId = WmJMSConfig.getLogThreadId();
  }

  /**
   * Output the log message to the log file.
   */
  public synchronized void publish(LogMessage message) {
    try {
        // Flushing after each message keeps the file current even through the BufferedWriter.
        writer.write(format(message));
        writer.flush();
    }
    catch (IOException ex) {
        System.err.println("Can't write to log file: " + ex);
    }
  }

  /**
   * Close the log file.
   */
  public void close() {
    try {
      writer.flush();
      // Only a log file is closed; System.out and System.err stay open for the process.
      if (writer instanceof BufferedWriter)
        writer.close();
      writer = null;
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
  }
}
