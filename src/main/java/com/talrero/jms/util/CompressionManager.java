package com.talrero.jms.util;

import com.talrero.jms.resources.JMSResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.jms.JMSException;

/**
 * Deflates and inflates byte arrays. Level and strategy apply to later calls, and each call
 * overwrites the ratio.
 */
public class CompressionManager {

	public static final int DEFAULT_LEVEL = -1;
	public static final int DEFAULT_STRATEGY = Deflater.DEFAULT_STRATEGY; 
	private int _compressionLevel = DEFAULT_LEVEL;
	private int _compressionStrategy = DEFAULT_STRATEGY;
	
	private int _compressionRatio;
	
	/**
	 * Compression level passed to the Deflater, from NO_COMPRESSION (0) to BEST_COMPRESSION (9),
	 * or -1 for the default level.
	 * 
	 * @return compressionLevel
	 */
	public int getCompressionLevel() {
		return _compressionLevel;
	}

	/**
	 * Compression strategy passed to the Deflater:
	 * DEFAULT_STRATEGY (0), FILTERED (1) or HUFFMAN_ONLY (2).
	 */
	public int getCompressionStrategy() {
		return _compressionStrategy;
	}
	
	/**
	 * The compression ratio indicates the amount of compression obtained, as a percentage of the size of the uncompressed data,
	 * for the last compress or uncompress call.
	 * 
	 *  @return compressionRatio
	 */
	public int getCompressionRatio() {
		return _compressionRatio;
	}

	/**
	 * Takes an uncompressed byte array and compresses it using Java's Deflate algorithm
	 * 
	 * 
	 * @param input byte array 
	 * @return compressed byte array
	 * @throws JMSException 
	 */
	public byte[] compress(byte[] input) throws JMSException {
		byte[] output = null;
		
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
			// A new Deflater per call lets changes to level and strategy take effect on the next
			// compress.
			Deflater deflater = new Deflater(_compressionLevel); 
			deflater.setStrategy(_compressionStrategy); 
			DeflaterOutputStream defos = new DeflaterOutputStream(bos, deflater);
			DataOutputStream dos = new DataOutputStream(defos);
			 //write this data
			dos.write(input);
			//close this stream
			dos.close();
			// DeflaterOutputStream does not end a Deflater that was passed in, so its native
			// memory is released here.
			deflater.end();
			
			output = bos.toByteArray();
			
			// For example, 1000 bytes compressed to 300 gives 70. Output larger than the input
			// gives a negative ratio, and empty input gives 0.
			_compressionRatio = input.length == 0 ? 0 : ((input.length - output.length) * 100) / input.length; 
			
		} catch (IOException ex) {
			throw new JMSException(JMSResources.getMessage("10","8001"));
		}
		
		return output;
	}

	/**
	 * Takes a byte array which is compressed using jdk's deflate algorithm and returns the uncompressed bytes. 
	 * 
	 * @param input byte array
	 * @return uncompressed byte array
	 * @throws JMSException
	 */

	public byte[] uncompress(byte[] input) throws JMSException {
		
	    byte[] output = null;
	    Inflater inflater = new Inflater(); 
	    try {
			ByteArrayInputStream bos = new ByteArrayInputStream(input);
			InflaterInputStream iis = new InflaterInputStream(bos, inflater);
			DataInputStream dis = new DataInputStream(iis);

			int bytesRead = 0;
			
			byte[] buf = null; 
			
			ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
			
			// The buffer is never empty, so read returns at least 1 byte or -1. The check below
			// only skips the final -1.
			while (bytesRead != -1){
				buf = new byte[1024];
				bytesRead = dis.read(buf);
				if (bytesRead > 0){
					bos2.write(buf, 0, bytesRead);
				}
			}
			bos2.close();
			dis.close();
			
			output = bos2.toByteArray();
			
			// This is measured against the uncompressed size, so compressing and then
			// uncompressing the same data report the same ratio.
			_compressionRatio = output.length == 0 ? 0 : ((output.length - input.length) * 100 )/ output.length; 
	    } catch (Exception ex) {
	    	// Any failure, including input that is not deflate data, is reported as this one
	    	// JMSException.
	    	throw new JMSException(JMSResources.getMessage("10","8002"));
	    } finally {
	    	// InflaterInputStream does not end an Inflater that was passed in, so its native
	    	// memory is released here.
	    	inflater.end();
	    }
		 
		return output;
	}
	
	public void setCompressionLevel(int level)
	{
		_compressionLevel = level;
	}
	
	public void setCompressionStrategy(int strategy)
	{
		_compressionStrategy = strategy;
	}
}
