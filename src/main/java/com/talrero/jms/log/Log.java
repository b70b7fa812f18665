package com.talrero.jms.log;

import com.talrero.jms.WmJMSConfig;

import java.util.ArrayList;

/**
 * Each category constant is also the logger's index in logs, and each logger holds its own level.
 */
public class Log
{
  // Predefined log categories
  public static final int JMS = 0;
  public static final int JMS_API = 1;
  public static final int JMS_XA = 2;
  public static final int JMS_EVENT_SEND = 3;
  public static final int JMS_EVENT_RECEIVE = 4;
  public static final int JMS_SELECTOR = 5;
  public static final  int JMS_BROKER = 6;
  public static final int JMS_TRANSPORT = 7;
  public static final int JMS_MARSHAL = 8;

  public static final int JNDI_API = 9;
  public static final int JNDI_STORAGE = 10;
  public static final int JNDI_BROKER = 11;

  public static final int JMS_RECONNECT = 12;
  public static final int JMS_AUTO_ACK = 13;

  /**
   * Higher numbers are more severe. A message passes when its value is at least the logger's
   * value. ALL (MIN_VALUE) lets every level through, and the checks exclude OFF (MAX_VALUE)
   * explicitly.
   */
  public enum Level
  {
    OFF (Integer.MAX_VALUE),
    FATAL (600),
    ERROR (500),
    WARNING (400),
    INFO (300),
    VERBOSE (200),
    DEBUG (100),
    ALL (Integer.MIN_VALUE);

      private final int level;
      Level(int level) {
          this.level= level;
      }

      public int getLevel() {
          return this.level;
      }
  }

  private static ArrayList<Log> logs = new ArrayList<Log>();

  private static Level defaultLevel = Level.ERROR;
  private static LogDestination destination = null;
  private static Log global = null;

  private String name;
  private Level level;

  /*
   * Initialize log variables and construct the predefined loggers
   * in the logs array
   */
  static {
      // init must run before logApi. That call needs the destination and the JMS_API logger, and
      // getLog returns null while the list is empty, which would drop the message.
      init();
      logApi("wmjms.properties file path is: " + ClassLoader.getSystemResource("wmjms.properties"));
  }

  /**
   * Can be called again to re-read the configuration. Existing category loggers are reused, so
   * each category keeps one entry and only its level is re-read.
   */
  public static void init() {
      // Initialize the log for the API before calling anything else
      setDestination(WmJMSConfig.getLogDestination());
      // Set the default log level (keep the current one if the property value is invalid)
      try {
        // The destination is set first because this error path publishes through it, and
        // setDestination never leaves it null.
        defaultLevel = parseLevel(WmJMSConfig.getLogLevel());
      }
      catch (IllegalArgumentException ex) {
        destination.publish(new LogMessage(Level.ERROR,
                                           "Invalid log level \"" + ex.getMessage() + "\".",
                                           null));
      }
      // System log
      global = new Log(null);
      // Each logger copies defaultLevel when built, so defaultLevel must be parsed before these
      // calls.
      addLog(JMS, "JMS");
      addLog(JMS_API, "JMS_API");
      addLog(JMS_XA, "JMS_XA");
      addLog(JMS_EVENT_SEND, "JMS_EVENT_SEND");
      addLog(JMS_EVENT_RECEIVE, "JMS_EVENT_RECEIVE");
      addLog(JMS_SELECTOR, "JMS_SELECTOR");
      addLog(JMS_BROKER, "JMS_BROKER");
      addLog(JMS_TRANSPORT, "JMS_TRANSPORT");
      addLog(JMS_MARSHAL, "JMS_MARSHAL");
      addLog(JNDI_API, "JNDI_API");
      addLog(JNDI_STORAGE, "JNDI_STORAGE");
      addLog(JNDI_BROKER, "JNDI_BROKER");
      addLog(JMS_RECONNECT, "JMS_RECONNECT");
      addLog(JMS_AUTO_ACK, "JMS_AUTO_ACK");
  }

  /**
   * Constructs a logger with a name.
   *
   * @param name Name of the logger
   */
  protected Log(String name)
  {
    this.name = name;
    this.level = defaultLevel;
  }

  protected static void addLog(int category, String name) {
    // Reuse an existing logger for this category if there is one
    Log log = getLog(category);
    if (null==log) {
        log = new Log(name);
        // add(index, element) inserts at that position, so categories must be added in ascending
        // order from 0 with no gaps. A new constant that skips a value throws
        // IndexOutOfBoundsException here.
        logs.add(category, log);
    }

    // Level initialization code. use wmjms.properties to override the prior setting
    try {
        // For example, category JMS_XA reads "com.talrero.jms.log.JMS_XA.level", defaulting to
        // the current default level name such as "ERROR". An invalid value keeps the logger's
        // prior level and is printed to stderr.
        String level = WmJMSConfig.getProperty("com.talrero.jms.log."+name+".level", parseLevel(defaultLevel));
        if (null!=level)
            log.level = parseLevel(level);
    }

    catch (IllegalArgumentException ex) {
    System.err.println(ex.getMessage());
    }
  }

  /**
   * Returns null for a category outside 0..size-1, and callers treat that as not loggable or OFF.
   */
  protected static Log getLog(int category) {
      Log log = null;
      if (category>=0 && category<logs.size())
        log = logs.get(category);
      return log;
  }

  /**
   * Set the system log level.
   *
   * @param level Log level.
   */
  public static void setLevel(Level level) {

    // Only the uncategorised logger changes; category levels are unaffected.
    global.level = level;
  }

  /**
   * Set the log level for the specified logger.
   *
   * @param category Category of the logger.
   * @param level Level of the logger.
   */
  public static void setLevel(int category, Level level)
  {
    Log log = getLog(category);
    if (null!=log)
        log.level = level;
  }

  /**
   * Get the system log level.
   *
   * @return Log level.
   */
  public static Level getLevel() {
    return global.level;
  }

  /**
   * Get the level of the specified logger.
   *
   * @param category Category of the logger.
   * @return The logger level.
   */
  public static Level getLevel(int category) {
    Log log = getLog(category);
    if (null!=log)
        return log.level;
    else return Level.OFF;
  }
 // Designed to avoid unnecessary construction of message string when they are not to be logged
  public static boolean isApiLoggable()
  {
    Log log = getLog(JMS_API);
    if (null != log)
      return ((Level.DEBUG.getLevel() >= log.level.getLevel()) &&
              (Level.OFF != log.level));
    else
      return false;
  }

  public static void logApi(String s) {
      log(JMS_API, Level.DEBUG, s, null);
  }

  public static void logApi(String s, Object arg) {
      log(JMS_API, Level.DEBUG, s, arg);
  }


  /**
   * Determine if the messages with the specified priority are currently loggable.
   *
   * @param level Level to be checked.
   * @return True if this level is loggable.
   */
  public static boolean isLoggable(Level level) {
    // Example: with global at ERROR (500), WARNING (400) is rejected and FATAL (600) passes.
    return ((level.getLevel() >= global.level.getLevel()) &&
            (Level.OFF != global.level));
  }

  /**
   * Determine if the messages with the specified priority are currently loggable.
   *
   * @param category Category of the logger.
   * @param level Level to be checked.
   * @return True if this level is loggable.
   */
  public static boolean isLoggable(int category, Level level) {
    Log log = getLog(category);
    if (null!=log)
        return ((level.getLevel() >= log.level.getLevel()) &&
            (Level.OFF != log.level));
    else
        return false;
  }

  /**
   * Log a message for specific level, without argument specified.
   *
   * @param level Level of the logger.
   * @param message Message to be logged.
   */
  public static void log(Level level, String message) {
    log(level, message, null);
  }

  public static void log(int category, Level level, String message) {
    log(category, level, message, null);
  }

  /**
   * Log a message for specific level, with argument specified.
   *
   * @param level Level of the logger.
   * @param message Message to be logged.
   * @param argument Arguments of the message, e.g., throwable.
   */
  public static void log(Level level, String message, Object argument){
    try {
        // Any exception while publishing is discarded, so logging never throws into the caller.
        if (null!=destination && isLoggable(level))
            destination.publish(new LogMessage(level, message, argument));
    }
    catch (Exception e) {
    }
  }


  /**
   * Log a message for specific level, with argument specified.
   *
   * @param category Category of the logger.
   * @param level Level of the logger.
   * @param message Message to be logged.
   * @param argument Arguments of the message, e.g., throwable.
   */
  public static void log(int category, Level level, String message, Object argument)
  {
    try {
        if (null!=destination && isLoggable(category, level)) {
            LogMessage lm = new LogMessage(level, message, argument);
            // getLog cannot return null here because isLoggable already found this category. The
            // name becomes the "[JMS_XA]" style tag in LogFile output.
            lm.setCategoryName((getLog(category)).name);
            destination.publish(lm);
        }
    }
    catch (Exception e) {
        // Unlike the uncategorised overload, a failure here is reported on stderr, though still
        // not propagated.
        System.err.println(e);
     }
  }

  /**
   * Log a message with fatal level.
   *
   * @param message The message to be logged.
   */
  public static void fatal(String message)
  {
    log(Level.FATAL, message);
  }

  /**
   * Log a message with fatal level.
   *
   * @param message The message to be logged.
   * @param argument Arguments of the message, e.g., exception context.
   */
  public static void fatal(String message, Object argument)
  {
    log(Level.FATAL, message, argument);
  }

  public static void fatal(int category, String message)
  {
    log(category, Level.FATAL, message);
  }

  public static void fatal(int category, String message, Object argument)
  {
    log(category, Level.FATAL, message, argument);
  }

  /**
   * Log a message with error level.
   *
   * @param message The message to be logged.
   */
  public static void error(String message)
  {
    log(Level.ERROR, message);
  }

  /**
   * Log a message with error level.
   *
   * @param message The message to be logged.
   * @param argument Arguments of the message, e.g., exception context.
   */

  public static void error(String message, Object argument)
  {
    log(Level.ERROR, message, argument);
  }

  public static void error(int category, String message)
  {
    log(category, Level.ERROR, message);
  }

  public static void error(int category, String message, Object argument)
  {
    log(category, Level.ERROR, message, argument);
  }


  /**
   * Log a message with warning level.
   *
   * @param message The message to be logged.
   */
  public static void warning(String message)
  {
    log(Level.WARNING, message);
  }


  /**
   * Log a message with warning level.
   *
   * @param message The message to be logged.
   * @param argument Arguments of the message, e.g., exception context.
   */
  public static void warning(String message, Object argument)
  {
    log(Level.WARNING, message, argument);
  }

  public static void warning(int category, String message)
  {
    log(category, Level.WARNING, message);
  }

  public static void warning(int category, String message, Object argument)
  {
    log(category, Level.WARNING, message, argument);
  }


   /**
   * Log a message with info level.
   *
   * @param message The message to be logged.
   */
  public static void info(String message)
  {
    log(Level.INFO, message);
  }


  /**
   * Log a message with info level.
   *
   * @param message The message to be logged.
   * @param argument Arguments of the message, e.g., exception context.
   */
  public static void info(String message, Object argument)
  {
    log(Level.INFO, message, argument);
  }

  public static void info(int category, String message)
  {
    log(category, Level.INFO, message);
  }

  public static void info(int category, String message, Object argument)
  {
    log(category, Level.INFO, message, argument);
  }


  /**
   * Log a message with verbose level.
   *
   * @param message The message to be logged.
   */
  public static void verbose(String message)
  {
    log(Level.VERBOSE, message);
  }


  /**
   * Log a message with verbose level.
   *
   * @param message The message to be logged.
   * @param argument Arguments of the message, e.g., exception context.
   */
  public static void verbose(String message, Object argument)
  {
    log(Level.VERBOSE, message, argument);
  }

  public static void verbose(int category, String message)
  {
    log(category, Level.VERBOSE, message);
  }

  public static void verbose(int category, String message, Object argument)
  {
    log(category, Level.VERBOSE, message, argument);
  }


  /**
   * Log a message with debug level.
   *
   * @param message The message to be logged.
   */
  public static void debug(String message)
  {
    log(Level.DEBUG, message);
  }

  /**
   * Log a message with debug level.
   *
   * @param message The message to be logged.
   * @param argument Arguments of the message, e.g., exception context.
   */
  public static void debug(String message, Object argument)
  {
    log(Level.DEBUG, message, argument);
  }

  public static void debug(int category, String message)
  {
    log(category, Level.DEBUG, message);
  }

  public static void debug(int category, String message, Object argument)
  {
    log(category, Level.DEBUG, message, argument);
  }


  /**
   * Set the log destination.
   *
   * @param name Name of the destination.
   */
  public synchronized static void setDestination(String name) {
    // The previous destination is closed before any replacement is built, so a failed switch falls
    // back to LogFile rather than keeping the old one.
    if (null!=destination) {
        destination.close();
        destination = null;
    }
    if (null!=name) {
      try {
          // The class needs a no-arg constructor accessible from this class. A missing class, a
          // wrong type (ClassCastException) or a failing open all land in the catches.
          Class destinationClass = Class.forName(name);
          LogDestination created = (LogDestination)destinationClass.newInstance();
          created.open();
          destination = created;
      }
      catch (NoClassDefFoundError e) {
          System.err.println("Log destination could not be set: " + e);
      }
      catch (Exception e) {
          System.err.println("Log destination could not be set: " + e);
      }
    }
    // Reached with null when no name was given or loading failed, so destination is never null on
    // return.
    if (null==destination) {
        System.err.println("Using default destination: LogFile");
        destination = new LogFile();
        destination.open();
    }
  }

  /**
   * Get the log destination.
   *
   * @return The log destination.
   */
  public synchronized static LogDestination getDestination() {
    return destination;
  }

  /**
   * Transform the string-formed log level to log level.
   *
   * @param val The string-formed log level.
   * @return The log level.
   */
  public static Level parseLevel(String val)
  {
    // Matching trims and ignores case, so " Debug " gives DEBUG. Null or any other text throws
    // IllegalArgumentException carrying the value as its message.
    if (val == null) {
        throw new IllegalArgumentException(val);
    }

    String s = val.trim().toLowerCase();
    if( s.equals("off") )
        return Level.OFF;
    if( s.equals("fatal") )
        return Level.FATAL;
    if( s.equals("error") )
        return Level.ERROR;
    if( s.equals("warning") )
        return Level.WARNING;
    if( s.equals("info") )
        return Level.INFO;
    if( s.equals("verbose") )
        return Level.VERBOSE;
    if( s.equals("debug") )
        return Level.DEBUG;
    if( s.equals("all") )
        return Level.ALL;

    try {
        Integer.parseInt(val);
    } catch (NumberFormatException e) {
    }

    throw new IllegalArgumentException(val);
  }


  /**
   * Transform the log level to string-formed log level.
   *
   * @param val The log level.
   * @return The string-formed log level.
   */
  public static String parseLevel(Level val)
  {
    if (val == null) {
        throw new IllegalArgumentException();
    }

    // Returns the upper-case name, which parseLevel(String) reads back to the same level. LogFile
    // prints this word as the level.
    switch (val)
    {
      case OFF:
        return "OFF";

      case FATAL:
        return "FATAL";

      case ERROR:
        return "ERROR";

      case WARNING:
        return "WARNING";

      case INFO:
        return "INFO";

      case VERBOSE:
        return "VERBOSE";

      case DEBUG:
        return "DEBUG";

      case ALL:
        return "ALL";

      default:
        throw new IllegalArgumentException(String.valueOf(val));
    }
  }
}
