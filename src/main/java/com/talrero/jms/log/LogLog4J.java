/*
 * Forwards log messages to a Log4j logger, using the same text layout as the file destination and
 * mapping the library's levels onto Log4j levels. open points the current Log4j LoggerContext at
 * the configured properties file, then reads the timestamp pattern and the thread-name flag.
 * publish formats each message and logs it at the mapped level. close does nothing and leaves
 * Log4j to manage its own resources.
 */
package com.talrero.jms.log;

import com.talrero.jms.WmJMSConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * The logs will be directed to Log4j
 * with standard format log/event date formatter (in default) or pre-configured local formatter.
 */
public class LogLog4J implements LogDestination
{
	private boolean threadId;
  private Date             date = new Date();
  private String           lineSeparator = System.getProperty("line.separator");
  /**
   * One static logger named after this class serves every instance, so the Log4j configuration for
   * that logger name decides where output goes.
   */
  private static final Logger logger = LogManager.getLogger(LogLog4J.class);
  private SimpleDateFormat formatter = null;
  private final FieldPosition startPosition = new FieldPosition(0);

  LogLog4J() {
       // Use simple format in default
       formatter = new SimpleDateFormat();
  }

  /**
   * Synchronized because the shared date and formatter fields are mutated here; publish itself is
   * not synchronized and touches no other shared state.
   */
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

  /**
   * Names map one to one except WARNING, which becomes WARN, and VERBOSE, which becomes TRACE.
   * VERBOSE (200) ranks above DEBUG (100) in Log, but TRACE ranks below DEBUG in Log4j, so a Log4j
   * logger set to DEBUG drops VERBOSE messages.
   */
  private Level maptoLog4jLevel(Log.Level level) {
        switch (level)
        {
            case OFF:
                return Level.OFF;

            case FATAL:
                return Level.FATAL;

            case ERROR:
                return Level.ERROR;

            case WARNING:
                return Level.WARN;

            case INFO:
                return Level.INFO;

            case VERBOSE:
                return Level.TRACE; // VERBOSE maps to Log4j TRACE

            case DEBUG:
                return Level.DEBUG;

            case ALL:
                return Level.ALL;

            default:
                return Level.DEBUG;
    }
  }

  /**
   * Load the Log4j configuration file.
   */
  public void open() {
    // Just load the configuration file;
    try {
        File log4jPropertiesFile = new File(WmJMSConfig.getLogLog4JProperties());
        // Setting the config location on the current core LoggerContext makes Log4j reconfigure
        // from that file. Any failure, including a failed cast, is reported to stderr, and Log4j
        // keeps its existing configuration.
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.setConfigLocation(log4jPropertiesFile.toURI());
    }
    catch (Exception e) {
      System.err.println("Unable to load log configuration from: " + WmJMSConfig.getLogLog4JProperties());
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
   * Output the log message to Log4j.
   */
  public void publish(LogMessage message)
  {
      // Messages are filtered twice: first by Log's own thresholds, then by the Log4j level
      // configured for this logger.
      logger.log(maptoLog4jLevel(message.getLevel()), format(message));
  }

  /**
   * Close the log.
   */
  public void close() {
      // Log4j manages its own resources
  }
}
