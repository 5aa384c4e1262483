/*
 * Reads fixed-size little-endian numbers and raw strings from a buffered stream. Each read method
 * loops because read may return fewer bytes than asked, and it throws EOFException if the stream
 * ends first. The static converters then decode the gathered bytes. The methods are synchronized,
 * so one field's bytes are not interleaved with another thread's read.
 */
package com.mo8.andashi.utils;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ProtocolInputStream extends BufferedInputStream {

	public ProtocolInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Reads exactly pLength bytes and decodes them with the platform default charset. A length of
	 * 0 returns an empty string, and a negative length fails when the array is created.
	 */
	public synchronized String readString(int pLength) throws IOException {
		byte[] buffer = new byte[pLength];
		
		int readLength = 0;
		while(readLength < buffer.length){
			int count = read(buffer, readLength, buffer.length - readLength);
			if(count < 0){
				throw new EOFException();
			}
			readLength += count;
		}
		return new String(buffer);
	}
	
	public synchronized int readInt() throws IOException {
		byte[] buffer = new byte[4];
		
		int readLength = 0;
		while(readLength < buffer.length){
			int count = read(buffer, readLength, buffer.length - readLength);
			if(count < 0){
				throw new EOFException();
			}
			readLength += count;
		}
		// For example, bytes 01 00 00 00 give 1 and FF FF FF FF give -1.
		return byteArrToInteger(buffer);
	}
	
	public synchronized long readUnsignedInt() throws IOException {
		byte[] buffer = new byte[4];
		
		int readLength = 0;
		while(readLength < buffer.length){
			int count = read(buffer, readLength, buffer.length - readLength);
			if(count < 0){
				throw new EOFException();
			}
			readLength += count;
		}
		return byteArrToUnsignedInteger(buffer);
	}
	
	public synchronized short readShort() throws IOException {
		byte[] buffer = new byte[2];
		
		int readLength = 0;
		while(readLength < buffer.length){
			int count = read(buffer, readLength, buffer.length - readLength);
			if(count < 0){
				throw new EOFException();
			}
			readLength += count;
		}
		// FF FF gives -1 here but 65535 from readUnsignedShort.
		return byteArrToShort(buffer);
	}
	
	public synchronized int readUnsignedShort() throws IOException {
		byte[] buffer = new byte[2];
		
		int readLength = 0;
		while(readLength < buffer.length){
			int count = read(buffer, readLength, buffer.length - readLength);
			if(count < 0){
				throw new EOFException();
			}
			readLength += count;
		}
		return byteArrToUnsignedShort(buffer);
	}
	
	/**
	 * Uses only the first four bytes; a shorter array makes put throw IndexOutOfBoundsException.
	 */
	public static int byteArrToInteger(byte[] pByteArr) {
		ByteBuffer bb = ByteBuffer.allocate(4).order( ByteOrder.LITTLE_ENDIAN );
		bb.put(pByteArr, 0, 4); 
		return bb.getInt(0); 
	}
	
	public static long byteArrToUnsignedInteger(byte[] pByteArr) {
		// Uses an eight-byte buffer whose upper four bytes stay zero, so the result ranges from 0
		// to 4294967295; FF FF FF FF gives 4294967295 rather than -1.
		ByteBuffer bb = ByteBuffer.allocate(8).order( ByteOrder.LITTLE_ENDIAN );
		bb.put(pByteArr, 0, 4); 
		return bb.getLong(0); 
	}
	
	public static short byteArrToShort(byte[] pByteArr) {
		ByteBuffer bb = ByteBuffer.allocate(2).order( ByteOrder.LITTLE_ENDIAN );
		bb.put(pByteArr, 0, 2); 
		return bb.getShort(0); 
	}
	
	public static int byteArrToUnsignedShort(byte[] pByteArr) {
		// Two bytes fill the low half of a four-byte int, giving 0 to 65535; for example, 34 12
		// gives 0x1234, which is 4660.
		ByteBuffer bb = ByteBuffer.allocate(4).order( ByteOrder.LITTLE_ENDIAN );
		bb.put(pByteArr, 0, 2); 
		return bb.getInt(0); 
	}
}
