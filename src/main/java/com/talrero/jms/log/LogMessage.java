/*
 * Carries one log event from Log to a LogDestination: its level, text, optional argument, creation
 * time in milliseconds and optional category name. Custom serialization writes the transient
 * argument in its string form, so arbitrary objects such as exceptions can be serialized.
 */
package com.talrero.jms.log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class LogMessage implements Serializable
{
	private static final long serialVersionUID = 7554097426136451199L;

  private Log.Level level;

  private String message;

  private long millis;
  
  private String category;
  
  private transient Object arg;
  
  public LogMessage(Log.Level level, String message)
  {
    this(level, message, null);
  }

  public LogMessage(Log.Level level, String message, Object arg)
  {
    this.level = level;
    this.message = message;
    this.arg = arg;
    // The time is taken at construction, so destinations show when the event was created, not when
    // it was written.
    this.millis = System.currentTimeMillis();
  }

  public Log.Level getLevel()
  {
    return level;
  }

  public String getMessage()
  {
    return message;
  }

  public Object getArgument()
  {
    return arg;
  }

  public long getMillis()
  {
    return millis;
  }
  
  public void setCategoryName(String name) {
    category = name;
  }
 
   public String getCategoryName() {
    return category;
  }

  // The argument is written as its string form, preceded by a version byte
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
    out.writeByte(1);
    if (null==arg)
      out.writeObject(null);
    else
      out.writeObject(arg.toString());
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    // The version byte is read and ignored. After deserialization, getArgument returns a String or
    // null, not the original object.
    in.readByte();
    arg = in.readObject();
  }
}
