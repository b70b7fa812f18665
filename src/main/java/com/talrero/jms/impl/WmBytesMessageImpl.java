package com.talrero.jms.impl;

import com.talrero.jms.WmBytesMessage;
import com.talrero.jms.resources.JMSResources;
import com.talrero.jms.transport.TransportMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

/** 
 * <code>WmBytesMessageImpl</code> is the implementation of JMS <code>BytesMessage</code>. 
 *
 * @see WmMessageImpl
 * @see WmBytesMessage
 */

public class WmBytesMessageImpl
  extends WmMessageImpl
  implements WmBytesMessage, Externalizable
{
  // read-only buffer for the contents of the message
  private byte[]               _readOnlyMsgBody   = null;
  // stream-based reader
  private DataInputStream      _dataReader        = null;
  // stream-based reader source
  private ByteArrayInputStream _bytesReader       = null;
  // stream-based writer
  private DataOutputStream     _dataWriter        = null;
  // stream-based writer source
  private ByteArrayOutputStream _bytesWriter      = null;
 
  /** 
   * Constructs a new <code>WmBytesMessageImpl</code>, initialized with an empty body. 
   *
   * @exception JMSException if the object can not be created
   */
  public WmBytesMessageImpl() throws JMSException
  {
    super(2);
  }
  
  /**
   * Constructs a <code>WmBytesMessageImpl</code>
   * wrapping the given <code>TransportMessage</code>.
   *
   * @param container  the transport message container;
   *                   cannot be <code>null</code>
   */
  protected WmBytesMessageImpl(TransportMessage container)
  {
    super(container);
  }

  /**
   * Constructs a <code>WmBytesMessageImpl</code>
   * initialized with the specified <code>BytesMessage</code> data.
   *
   * @param other  the other <code>BytesMessage</code>;
   *               cannot be <code>null</code>
   */
  protected WmBytesMessageImpl(BytesMessage other) throws JMSException
  {
    super(other, 2);
    
    // Rewinds the source so the copy starts from the first byte of its body, whatever read
    // position the source was left at.
    other.reset();
    setReadOnly(false);
    // copy the body
    _bytesWriter = new ByteArrayOutputStream();
    // The body is copied in 1024-byte chunks; a body of 2500 bytes takes reads of 1024, 1024 and
    // 452 before readBytes returns -1.
    byte[] buffer = new byte[1024];
    int readCount = other.readBytes(buffer); 
    // readBytes returns -1 only at the end of the body, so a zero-length source exits at once and
    // leaves the copy empty.
    while (readCount != -1)
    {
      // Only readCount bytes of buffer are valid; the last chunk is usually partial.
      _bytesWriter.write(buffer, 0, readCount);
      readCount = other.readBytes(buffer);
    }
    // establish read-only buffers
    _readOnlyMsgBody = _bytesWriter.toByteArray();
    // The reader starts at offset 0 of the copied array, so the copy is readable without a further
    // reset.
    _bytesReader = new ByteArrayInputStream(_readOnlyMsgBody);
    _dataReader = new DataInputStream(_bytesReader);
    // now that the stream has been consumed, reset it for write
    // and let the informal writer mechanism lazily position streams
    closeOutputStream(_bytesWriter);
    // With the writer cleared, getBody and prepareMsgForTransport fall through to
    // _readOnlyMsgBody.
    _bytesWriter = null;
  }
  
  /**
   * Constructs a <code>WmBytesMessageImpl</code> as a copy of another one; the body is read
   * from the copied container when first needed.
   *
   * @param other  the message to copy; cannot be <code>null</code>
   */
  protected WmBytesMessageImpl(WmBytesMessageImpl other)
  {
    super(other);
  }

  /**
   * Retrieves the number of bytes of the message body when the message is in read-only mode. 
   * The value returned can be used to allocate a byte array. 
   * The value returned is the entire length of the message body, 
   * regardless of where the pointer for reading the message is currently located.
   * 
   * @return number of bytes in the message.
   * @throws JMSException
   *    if the JMS provider fails to read the message due to some internal error.
   * @throws MessageNotReadableException
   *    if the message is in write-only mode. 
   */
   public long getBodyLength()
     throws JMSException
   {
     // The state check comes before any lazy setup, so a write-mode message never builds a reader
     // here.
     checkMessageBodyReadStatus();
     
     // Fills _readOnlyMsgBody from the container when needed; the length is the whole body and
     // does not depend on the read position.
     if (_dataReader == null)
       setupReader();
     // by now, we've established the body in read-only form
     // determine its length 
     return _readOnlyMsgBody == null ? 0 : _readOnlyMsgBody.length;
   }


  /** 
   * Reads a <code>boolean</code> from the bytes message stream.
   *
   * @return the next <code>boolean</code> value in the bytes message stream
   *
   * @exception JMSException if a JMS error occurs
   * @exception MessageEOFException if an end of bytes message stream is reached
   * @exception MessageNotReadableException if the message is in write mode
   */
  public boolean readBoolean() throws JMSException 
  {
    // Every read method keeps the same order: state check, then lazy reader setup from the
    // container body, then the read. The reader is created only on first read, by reset, or by the
    // copy constructor.
    checkMessageBodyReadStatus();

    if (_dataReader == null)
      setupReader();
    
    try
    {
      // Reads one byte; any nonzero value is true.
      return _dataReader.readBoolean();
    }
    catch (EOFException eofEx)
    {
      // EOFException extends IOException, so this catch has to stay above the general IOException
      // catch. Bytes consumed before the end was reached are not given back.
      JMSException jmsExc = new MessageEOFException(JMSResources.getMessage("10", "1054"));
      jmsExc.setLinkedException(eofEx);
      throw jmsExc;
    }
    catch (IOException exc)
    {
      // Any other I/O failure is wrapped as a generic JMSException with the cause linked.
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
    
  }

  /** 
   * Reads a signed <code>byte</code> value from the bytes 
   * message stream.
   *
   * @return the next byte value in the bytes message stream
   *
   * @exception JMSException if a JMS error occurs
   * @exception MessageEOFException if an end of bytes message stream is reached
   * @exception MessageNotReadableException if the message is in write mode
   */
  public byte readByte() throws JMSException 
  {
    checkMessageBodyReadStatus();
 
    if (_dataReader == null)
      setupReader();
   
    try
    {
      return _dataReader.readByte();
    }
    catch (EOFException eofEx)
    {
      JMSException jmsExc = new MessageEOFException(JMSResources.getMessage("10", "1054"));
      jmsExc.setLinkedException(eofEx);
      throw jmsExc;
    }
    catch (IOException exc)
    {
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
  }

  /** 
   * Reads an unsigned byte value from the bytes 
   * message stream.
   *
   * @return the next unsigned byte value in the bytes message stream
   * @exception JMSException if a JMS error occurs
   * @exception MessageEOFException if an end of bytes message stream is reached
   * @exception MessageNotReadableException if the message is in write mode
   */
  public int readUnsignedByte() throws JMSException 
  {
    checkMessageBodyReadStatus();

    if (_dataReader == null)
      setupReader();

    try
    {
      // The result ranges over 0..255; a stored byte of -1 comes back as 255.
      return _dataReader.readUnsignedByte();
    }
    catch (EOFException eofEx)
    {
      JMSException jmsExc = new MessageEOFException(JMSResources.getMessage("10", "1054"));
      jmsExc.setLinkedException(eofEx);
      throw jmsExc;
    }
    catch (IOException exc)
    {
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
  }

  /** 
   * Reads a signed <code>short</code> value from the bytes 
   * message stream.
   *
   * @return the next signed short value in the bytes message stream
   *
   * @exception JMSException if a JMS error occurs
   * @exception MessageEOFException if an end of bytes message stream is reached
   * @exception MessageNotReadableException if the message is in write mode
   */
  public short readShort() throws JMSException 
  {
    checkMessageBodyReadStatus();

    if (_dataReader == null)
      setupReader();
    
    try
    {
      return _dataReader.readShort();
    }
    catch (EOFException eofEx)
    {
      JMSException jmsExc = new MessageEOFException(JMSResources.getMessage("10", "1054"));
      jmsExc.setLinkedException(eofEx);
      throw jmsExc;
    }
    catch (IOException exc)
    {
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
  }

  /** 
   * Reads an unsigned short value from the bytes 
   * message stream.
   *
   * @return the next unsigned short value in the bytes message stream
   *
   * @exception JMSException if a JMS error occurs
   * @exception MessageEOFException if an end of bytes message stream is reached
   * @exception MessageNotReadableException if the message is in write mode
   */
  public int readUnsignedShort() throws JMSException 
  {
    checkMessageBodyReadStatus();

    if (_dataReader == null)
      setupReader();
    
    try
    {
      // The result ranges over 0..65535, high byte first; bytes 0xFF 0xFE give 65534.
      return _dataReader.readUnsignedShort();
    }
    catch (EOFException eofEx)
    {
      JMSException jmsExc = new MessageEOFException(JMSResources.getMessage("10", "1054"));
      jmsExc.setLinkedException(eofEx);
      throw jmsExc;
    }
    catch (IOException exc)
    {
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
  }

  /** 
   * Reads a Unicode character value from the bytes message stream.
   *
   * @exception JMSException if a JMS error occurs
   * @exception MessageEOFException if an end of bytes message stream is reached
   * @exception MessageNotReadableException if the message is in write mode
   */
  public char readChar() throws JMSException 
  {
    checkMessageBodyReadStatus();

    if (_dataReader == null)
      setupReader();

    try
    {
      return _dataReader.readChar();
    }
    catch (EOFException eofEx)
    {
      JMSException jmsExc = new MessageEOFException(JMSResources.getMessage("10", "1054"));
      jmsExc.setLinkedException(eofEx);
      throw jmsExc;
    }
    catch (IOException exc)
    {
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
  }

  /** 
   * Reads a signed <code>int</code> value from the bytes message stream.
   *
   * @return the next signed int value in the bytes message stream
   *
   * @exception JMSException if a JMS error occurs
   * @exception MessageEOFException if an end of bytes message stream is reached
   * @exception MessageNotReadableException if the message is in write mode
   */
  public int readInt() throws JMSException 
  {
    checkMessageBodyReadStatus();

    if (_dataReader == null)
      setupReader();
    
    try
    {
      // Needs four bytes; with only two left, both are consumed before MessageEOFException is
      // raised.
      return _dataReader.readInt();
    }
    catch (EOFException eofEx)
    {
      JMSException jmsExc = new MessageEOFException(JMSResources.getMessage("10", "1054"));
      jmsExc.setLinkedException(eofEx);
      throw jmsExc;
    }
    catch (IOException exc)
    {
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
  }

  /** 
   * Reads a signed <code>long</code> value from the 
   * bytes message stream.
   * 
   * @return the next signed long value in the bytes message stream
   *
   * @exception JMSException if a JMS error occurs
   * @exception MessageEOFException if an end of bytes message stream is reached
   * @exception MessageNotReadableException if the message is in write mode
   */
  public long readLong() throws JMSException 
  {
    checkMessageBodyReadStatus();

    if (_dataReader == null)
      setupReader();
   
    try
    {
      return _dataReader.readLong();
    }
    catch (EOFException eofEx)
    {
      JMSException jmsExc = new MessageEOFException(JMSResources.getMessage("10", "1054"));
      jmsExc.setLinkedException(eofEx);
      throw jmsExc;
    }
    catch (IOException exc)
    {
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
  }

  /** 
   * Reads a <code>float</code> value from the bytes message stream.
   *
   * @return the next float value in the bytes message stream
   *
   * @exception JMSException if a JMS error occurs
   * @exception MessageEOFException if an end of bytes message stream is reached
   * @exception MessageNotReadableException if the message is in write mode
   */
  public float readFloat() throws JMSException 
  {
    checkMessageBodyReadStatus();
   
    if (_dataReader == null)
      setupReader();

    try
    {
      return _dataReader.readFloat();
    }
    catch (EOFException eofEx)
    {
      JMSException jmsExc = new MessageEOFException(JMSResources.getMessage("10", "1054"));
      jmsExc.setLinkedException(eofEx);
      throw jmsExc;
    }
    catch (IOException exc)
    {
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
  }

  /** 
   * Reads a <code>double</code> value from the bytes message stream.
   *
   * @return the next double value in the bytes message stream
   *
   * @exception JMSException if a JMS error occurs
   * @exception MessageEOFException if an end of bytes message stream is reached
   * @exception MessageNotReadableException if the message is in write mode
   */
  public double readDouble() throws JMSException 
  {
    checkMessageBodyReadStatus();
   
    if (_dataReader == null)
      setupReader();
   
    try
    {
      return _dataReader.readDouble();
    }
    catch (EOFException eofEx)
    {
      JMSException jmsExc = new MessageEOFException(JMSResources.getMessage("10", "1054"));
      jmsExc.setLinkedException(eofEx);
      throw jmsExc;
    }
    catch (IOException exc)
    {
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
  }

  /** 
   * Reads in a string that has been encoded using a modified UTF-8 format from the bytes message stream.
   *
   * @return a Unicode string from the bytes message stream
   *
   * @exception JMSException if a JMS error occurs
   * @exception MessageEOFException if an end of bytes message stream is reached
   * @exception MessageNotReadableException if the message is in write mode
   */
  public String readUTF() throws JMSException 
  {
    checkMessageBodyReadStatus();
   
    if (_dataReader == null)
      setupReader();
   
    try
    {
      // The string is preceded by a two-byte length giving its encoded size in bytes, as written
      // by writeUTF.
      return _dataReader.readUTF();
    }
    catch (EOFException eofEx)
    {
      JMSException jmsExc = new MessageEOFException(JMSResources.getMessage("10", "1054"));
      jmsExc.setLinkedException(eofEx);
      throw jmsExc;
    }
    catch (UTFDataFormatException utfexc)
    {
      // UTFDataFormatException also extends IOException and must be caught before it; a malformed
      // string is reported as MessageFormatException rather than a plain JMSException.
      JMSException mexc = new MessageFormatException(JMSResources.getMessage("10", "1055", new String[] {utfexc.toString()}));
      mexc.setLinkedException(utfexc);
      throw mexc;
    }
    catch (IOException exc)
    {
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
  }

  /**
   * Reads a portion of the bytes message stream.
   * 
   * @return an int containing the actual number of bytes read,
   *
   * @exception JMSException if a JMS error occurs
   * @exception MessageNotReadableException if the message is in write mode
   */
  public int readBytes(byte[] value) throws JMSException 
  {
    checkMessageBodyReadStatus();

    if (_dataReader == null)
      setupReader();
    
    try
    {
      // At the end of the body read returns -1 instead of throwing, which is how callers detect
      // the end; a zero-length array returns 0.
      return _dataReader.read(value);
    }
    catch (EOFException eofEx)
    {
      JMSException jmsExc = new MessageEOFException(JMSResources.getMessage("10", "1054"));
      jmsExc.setLinkedException(eofEx);
      throw jmsExc;
    }
    catch (IOException exc)
    {
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
    
  }

  /**
   * Reads a portion of the bytes message stream.
   * The value parameter can be larger than the 
   * actual size of the message stream, in which case, the value returned is less than the value of length, 
   * and subsequent calls must be made until all of the length bytes have been read.
   * 
   * @return an int containing the actual number of bytes read,
   *
   * @exception JMSException if a JMS error occurs
   * @exception MessageNotReadableException if the message is in write mode
   */
  public int readBytes(byte[] value, int length) throws JMSException 
  {
    checkMessageBodyReadStatus();

    if (_dataReader == null)
      setupReader();
   
    try
    {
      // A length greater than value.length makes read throw IndexOutOfBoundsException, which is
      // unchecked and not wrapped here. Near the end fewer than length bytes come back, and -1
      // once the body is exhausted.
      return _dataReader.read(value, 0, length);
    }
    catch (EOFException eofEx)
    {
      JMSException jmsExc = new MessageEOFException(JMSResources.getMessage("10", "1054"));
      jmsExc.setLinkedException(eofEx);
      throw jmsExc;
    }
    catch (IOException exc)
    {
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
  }
  
  /**
   * Writes a <code>boolean</code> to the bytes message stream as a 1-byte value.
   * The value <code>true</code> is written as the value 
   * <code>(byte)1</code>; 
   * the value <code>false</code> is written as
   * the value <code>(byte)0</code>.
   *
   * @param value the <code>boolean</code> value to be written
   * @exception JMSException if a JMS error occurs
   * @exception MessageNotWriteableException if the message is in read mode
   */
  public void writeBoolean(boolean value) throws JMSException 
  {
    checkMessageBodyWriteStatus();
 
    // Each write method checks state first, then creates the writer on first use. The new buffer
    // starts empty, so a body held by the container is not carried into it.
    if (_dataWriter == null)
      setupWriter();

    try
    {
      // Writes 1 for true and 0 for false.
      _dataWriter.writeBoolean(value);
    }
    catch (IOException exc)
    {
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
  }

  /**
   * Writes a <code>byte</code> to the bytes message stream as a 1-byte value.
   *
   * @param value the <code>byte</code> value to be written
   * @exception JMSException if a JMS error occurs
   * @exception MessageNotWriteableException if the message is in read mode
   */
  public void writeByte(byte value) throws JMSException {
    checkMessageBodyWriteStatus();
   
    if (_dataWriter == null)
      setupWriter();

    try
    {
      _dataWriter.writeByte(value);
    }
    catch (IOException exc)
    {
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
  }
  
  /**
   * Writes a <code>short</code> to the bytes message stream as two bytes, 
   * high byte first.
   *
   * @param value the <code>short</code> to be written
   * @exception JMSException if a JMS error occurs
   * @exception MessageNotWriteableException if the message is in read mode
   */
  public void writeShort(short value) throws JMSException {
    checkMessageBodyWriteStatus();

    if (_dataWriter == null)
      setupWriter();
   
    try
    {
      _dataWriter.writeShort(value);
    }
    catch (IOException exc)
    {
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
  }

  /**
   * Writes a <code>char</code> to the bytes message stream as a 2-byte value, 
   * high byte first.
   *
   * @param value the <code>char</code> value to be written
   * @exception JMSException if a JMS error occurs
   * @exception MessageNotWriteableException if the message is in read mode.
   */
  public void writeChar(char value) throws JMSException 
  {
    checkMessageBodyWriteStatus();
   
    if (_dataWriter == null)
      setupWriter();
  
    try
    {
      _dataWriter.writeChar(value);
    }
    catch (IOException exc)
    {
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
  }
  
  /**
   * Writes an <code>int</code> to the bytes message stream as four bytes, 
   * high byte first.
   *
   * @param value the <code>int</code> to be written
   * @exception JMSException if a JMS error occurs
   * @exception MessageNotWriteableException if the message is in read mode
   */
  public void writeInt(int value) throws JMSException 
  {
    checkMessageBodyWriteStatus();
   
    if (_dataWriter == null)
      setupWriter();

    try
    {
      _dataWriter.writeInt(value);
    }
    catch (IOException exc)
    {
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
  }
  
  /**
   * Writes a <code>long</code> to the bytes message stream as eight bytes, 
   * high byte first.
   *
   * @param value the <code>long</code> to be written
   * @exception JMSException if a JMS error occurs
   * @exception MessageNotWriteableException if the message is in read mode
   */
  public void writeLong(long value) throws JMSException 
  {
    checkMessageBodyWriteStatus();

    if (_dataWriter == null)
      setupWriter();
    
    try
    {
      _dataWriter.writeLong(value);
    }
    catch (IOException exc)
    {
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
  }

  /**
   * Converts the <code>float</code> argument to an <code>int</code> using the
   * <code>floatToIntBits</code> method in class <code>Float</code>,
   * and then writes that <code>int</code> value to the bytes message stream as a 4-byte quantity,
   * high byte first.
   *
   * @param value the <code>float</code> value to be written
   * @exception JMSException if a JMS error occurs
   * @exception MessageNotWriteableException if the message is in read mode
   */
  public void writeFloat(float value) throws JMSException 
  {
    if (_readOnlyBody)
      throw new MessageNotWriteableException(JMSResources.getMessage("10", "1000"));  
   
    if (_dataWriter == null)
      setupWriter();
   
    try
    {
      _dataWriter.writeFloat(value);
    }
    catch (IOException exc)
    {
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
  }

  /**
   * Converts the <code>double</code> argument to a <code>long</code> using the
   * <code>doubleToLongBits</code> method in class <code>Double</code>,
   * and then writes that <code>long</code> value to the bytes message stream as an 8-byte quantity,
   * high byte first.
   *
   * @param value the <code>double</code> value to be written
   * @exception JMSException if a JMS error occurs
   * @exception MessageNotWriteableException if the message is in read mode
   */
  public void writeDouble(double value) throws JMSException 
  {
    checkMessageBodyWriteStatus();
 
    if (_dataWriter == null)
      setupWriter();
   
    try
    {
      _dataWriter.writeDouble(value);
    }
    catch (IOException exc)
    {
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
  }

  /**
   * Writes a string to the bytes message stream using modified UTF-8 encoding in a machine-independent manner.
   *
   * @param value the <code>String</code> value to be written
   * @exception JMSException if a JMS error occurs
   * @exception NullPointerException if the supplied string is <code>null</code>
   * @exception MessageNotWriteableException if the message is in read mode
   */
  public void writeUTF(String value) throws JMSException 
  {
    checkMessageBodyWriteStatus();
   
    // The null check comes before setupWriter, so a rejected call leaves no writer behind.
    if (value == null)
      throw new NullPointerException(JMSResources.getMessage("10", "1050"));
      
    if (_dataWriter == null)
      setupWriter();

    try
    {
      // A string whose encoded form exceeds 65535 bytes makes writeUTF throw
      // UTFDataFormatException, which surfaces here as a plain JMSException.
      _dataWriter.writeUTF(value);
    }
    catch (IOException exc)
    {
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
      
  }

  /**
   * Writes a byte array to the bytes message stream.
   *
   * @param value the byte array to be written
   * @exception JMSException if a JMS error occurs
   * @exception MessageNotWriteableException if the message is in read mode
   */
  public void writeBytes(byte[] value) throws JMSException 
  {
    checkMessageBodyWriteStatus();
   
    if (value == null)
      throw new NullPointerException(JMSResources.getMessage("10", "1051"));
      
    if (_dataWriter == null)
      setupWriter();
   
    try
    {
      // No length prefix is written, so a reader must know how many bytes to read back.
      _dataWriter.write(value);
    }
    catch (IOException exc)
    {
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
  }

  /**
   * Writes a portion of a byte array to the bytes message stream.
   *
   * @param value the byte array value to be written
   * @param offset the initial offset within the byte array
   * @param length the number of bytes to use
   * @exception JMSException if a JMS error occurs
   * @exception MessageNotWriteableException if the message is in read mode
   */
  public void writeBytes(byte[] value, int offset, int length) throws JMSException 
  {
    checkMessageBodyWriteStatus();

    if (value == null)
      throw new NullPointerException(JMSResources.getMessage("10", "1051"));
      
    if (_dataWriter == null)
      setupWriter();
   
    try
    {
      // An offset or length outside value raises IndexOutOfBoundsException, unchecked and not
      // wrapped.
      _dataWriter.write(value, offset, length);
    }
    catch (IOException exc)
    {
      JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1055", new String[] {exc.toString()}));
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
  }

  /**
   * Writes a Java object to the bytes message stream.
   *
   * <p>Note that this method only works for objectified primitive values; that is, class names 
   * like <code>Integer</code>, <code>Double</code>, and <code>Boolean</code>, as well as
   * <code>String</code> and byte arrays.
   *
   * @param value the object in the Java programming language
   * ("Java object") to be written; it must not be <code>null</code>
   * @exception JMSException if a JMS error occurs
   * @exception NullPointerException if the supplied object is <code>null</code>
   * @exception MessageFormatException if the supplied object is
   * of an invalid type
   * @exception MessageNotWriteableException if the message is
   * in read mode 
   */
  public void writeObject(Object value) throws JMSException 
  {
    checkMessageBodyWriteStatus();

    if (value == null)
      throw new NullPointerException(JMSResources.getMessage("10", "1052"));
     
    if (_dataWriter == null)
      setupWriter();
   
    // Each branch goes through the public typed writer, so the write-status check runs again and
    // the encoding matches a direct call; Integer 5 becomes the bytes 00 00 00 05. An unsupported
    // type throws before anything is written.
    if (value instanceof Boolean)
      writeBoolean(((Boolean) value).booleanValue());
    else if (value instanceof Byte)
      writeByte(((Byte) value).byteValue());
    else if (value instanceof Short)
      writeShort(((Short) value).shortValue());
    else if (value instanceof Integer)
      writeInt(((Integer) value).intValue());
    else if (value instanceof Long)
      writeLong(((Long) value).longValue());
    else if (value instanceof Float)
      writeFloat(((Float) value).floatValue());
    else if (value instanceof Double)
      writeDouble(((Double) value).doubleValue());
    else if (value instanceof String)
      writeUTF((String) value);
    else if (value instanceof Character)
      writeChar(((Character) value).charValue());
    else if (value instanceof byte[])
      writeBytes((byte[]) value);
    else
      throw new MessageFormatException(JMSResources.getMessage("10", "1053", new String[] {value.getClass().getName()}));
  }

  /**
   * Puts the message body in read-only mode and repositions the stream of bytes to the beginning.
   */
  public void reset() throws JMSException
  {
    if (!_readOnlyBody)
    {
      // A null writer means nothing was written since the last switch, so any existing reader and
      // its position are kept as they are.
      if (_bytesWriter != null)
      {
        // coming from write mode to read-only mode
        // retrieve the data written thus far
        _readOnlyMsgBody = _bytesWriter.toByteArray();
        // reset the stream-based writer
        closeOutputStream(_dataWriter);
        // DataOutputStream passes bytes straight through without buffering, so the snapshot taken
        // above is already complete; closing byte-array streams has no further effect.
        closeOutputStream(_bytesWriter);
        // establish the new read source at the start of the body
        _bytesReader = new ByteArrayInputStream(_readOnlyMsgBody);
        // The new reader starts at offset 0 of the snapshot.
        _dataReader = new DataInputStream(_bytesReader);
      }
        // if _bytesWriter is null, nothing has been written
        // no need to do anything
        
      // invalidate write state
      _dataWriter = null;
      // Dropping the writer makes getBody and prepareMsgForTransport use _readOnlyMsgBody.
      _bytesWriter = null;
    }
    else
    {
      // already in read-only mode
      if (_dataReader != null)
      {
        // rewind the existing reader
        closeInputStream(_dataReader);
        // Closing the DataInputStream also closed _bytesReader, but closing a ByteArrayInputStream
        // has no effect, so it can still be rewound; with no mark set, reset returns to offset 0.
        _bytesReader.reset();
        // A fresh DataInputStream is wrapped so reads restart from the first byte.
        _dataReader = new DataInputStream(_bytesReader);
      }
    }

    // Set last so that both branches end in read-only mode; with no reader yet, the first read
    // builds one from the container at offset 0.
    setReadOnlyBody(true);
  }

  /**
   * Clears out the message body.
   */
  public void clearBody() throws JMSException
  {
    // The superclass clears its own state first; the stream state held here is dropped afterwards.
    super.clearBody();
    // invalidate stream-based state
    if (_dataWriter != null)
    {
      closeOutputStream(_dataWriter);
      // Empties the buffer but keeps the writer non-null, so getBody reports an empty body instead
      // of falling back to the container.
      _bytesWriter.reset();
      _dataWriter = new DataOutputStream(_bytesWriter);
    }
    
    if (_dataReader != null)
    {
      closeInputStream(_dataReader);
      closeInputStream(_bytesReader);
    }
    
    // With the reader gone, the next read rebuilds it from the container through setupReader.
    _readOnlyMsgBody = null;
    _bytesReader = null;
    _dataReader = null;
    
  }
  
  // Externalizable methods
  
  /** 
   * Invoked during object serialization.
   *
   * @param out the output stream to write to
   *
   * @exception IOException if there is an I/O error
   */
  public void writeExternal(ObjectOutput out) throws IOException 
  {
    // Adds no state of its own; only what the superclass writes is serialized.
    super.writeExternal(out);
  }
  
  /** 
   * Invoked during object deserialization.
   *
   * @param in the input stream to read from
   *
   * @exception IOException if there is an I/O error
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
  {
    super.readExternal(in);
  }

  /**
   * Returns a formatted string representing this object.
   *
   * @return the formatted string representation
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer(getClass().getName());
    buf.append("[");
    internalToString(buf);
    buf.append("\n  body={");
    // getBody never returns null; an empty body prints as an empty pair of braces.
    byte[] body = getBody();
    if (body != null)
    {
      for (int i = 0; i < body.length; i++)
      {
        // Starts a new line every 16 bytes.
        if ((i % 16) == 0)
          buf.append("\n    ");
        // Shifting a negative byte sign-extends, but convertDigit keeps only the low four bits;
        // byte -1 prints as "ff" and byte 0x2A as "2a".
        buf.append(convertDigit(body[i] >> 4));
        buf.append(convertDigit(body[i] & 0x0F));
        buf.append(' ');
      }
    }
    buf.append("\n  }");
    buf.append("\n]");
    
    return buf.toString();
  }

  /**
   * Helper method for converting a byte value to its hex representation.
   *
   * @return the hex representation, as a character
   */
  private static char convertDigit(int value)
  {
    // Keeps 0..15 only; 10 maps to 'a', 15 to 'f' and 9 to '9'.
    value &= 0x0F;
    if (value >= 10)
      return ((char) (value - 10 + 'a'));
    else
      return ((char) (value + '0'));
  }
  
  /**
   * Determines if two messages are equal.
   *
   * @param obj the other message
   *
   * @return <code>true</code> if they are equal
   */
  public boolean equals(Object obj)
  {
    // must be a message
    if (obj == null)
      return false;
      
    if (!(obj instanceof WmBytesMessageImpl))
      return false;
    
    // Header and property comparison is left to the superclass; bodies are compared only when it
    // agrees.
    if (!super.equals(obj))
      return false;
      
    // ok, compare the msg bodies
    WmBytesMessageImpl otherMsg = (WmBytesMessageImpl) obj;
    // Bodies come from getBody, which never returns null, so a message still in write mode
    // compares by what has been written so far.
    byte[] b1 = getBody();
    byte[] b2 = otherMsg.getBody();

    if (b1.length != b2.length)
      return false;
     
    for (int i = 0; i <b1.length; i++)
    {
      if (b1[i] != b2[i])
        return false;
    }

    return true;
  }

  /**
   * Returns the hash code for this object.
   *
   * @return the hash code
   */
  public int hashCode()
  {
    int hashCode = super.hashCode();
    
    byte[] body = getBody();

    // Byte.hashCode is the signed byte value, so a body {1, -1} adds 2 + 1 - 1 = 2. Equal bodies
    // always add the same amount, which keeps hashCode consistent with equals.
    hashCode += body.length;
    
    for (int i = 0; i < body.length; i++)
      hashCode += ((Byte) body[i]).hashCode();

    return hashCode;
  }
  
  // PRIVATE

  /**
   * Returns the raw message body; an empty array if the container holds no body.
   */
  private byte[] getBody()
  {
    // The write buffer wins over the cached read body, which wins over the container body; a null
    // container body reads as empty.
    if (_bytesWriter != null)
      return _bytesWriter.toByteArray();
    else if (_readOnlyMsgBody != null)
      return _readOnlyMsgBody;
    else
    {
      // Unlike setupReader, this does not cache; each call asks the container again.
      byte[] body = _container.getBytesBody();
      return body == null ? new byte[0] : body;
    }
  }

  /**
   * Sets any internally cached state into the transport message container just prior to transport.
   * Must be called just prior to sending a message.
   */
  protected void prepareMsgForTransport()
  {
    // for byte message, move the body to the container's body
    if (_bytesWriter != null)
      _container.setBytesBody(_bytesWriter.toByteArray());
    else if (_readOnlyMsgBody != null)
      _container.setBytesBody(_readOnlyMsgBody);
  }
 
  /**
   * Sets up stream readers against this message's data source.  Only called internally.
   */
  private void setupReader()
  {
    _readOnlyMsgBody = _container.getBytesBody();
    // A missing body becomes an empty array, so reads hit the end at once and getBodyLength
    // reports 0.
    if (_readOnlyMsgBody == null)
      _readOnlyMsgBody = new byte[0];
    _bytesReader = new ByteArrayInputStream(_readOnlyMsgBody);
    _dataReader = new DataInputStream(_bytesReader);
  }
  
  /**
   * Sets up stream writers against this message's data sink.  Only called internally.
   */
  private void setupWriter()
  {
    // Always a fresh, empty buffer; earlier content is not copied in.
    _bytesWriter = new ByteArrayOutputStream();
    _dataWriter = new DataOutputStream(_bytesWriter);
  }
  
  
  private static void closeOutputStream(OutputStream strm)
  {
    try
    {
      // Close failures are ignored; for the byte-array streams used here close has no effect
      // beyond the wrapper.
      strm.close();
    }
    catch(IOException e)
    {
      // Ignore
    }
  }

  private static void closeInputStream(InputStream strm)
  {
    try
    {
      strm.close();
    }
    catch(IOException e)
    {
      // Ignore
    }
  }

}
