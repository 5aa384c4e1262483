/*
 * Serializes integer values into an in-memory byte buffer in little-endian order. Each write
 * method converts its value with the matching static helper and appends those bytes. The unsigned
 * variants take a wider Java type and keep only its low bytes.
 */
package com.mo8.andashi.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ProtocolOutputStream extends ByteArrayOutputStream {

	public synchronized void writeInt(int val) throws IOException {
		byte[] bs = intToByteArray(val);
		write(bs);
	}
	
	public synchronized void writeUnsignedInt(long val) throws IOException {
		byte[] bs = unsignedIntToByteArray(val);
		write(bs);
	}

	public synchronized void writeShort(short val) throws IOException {
		byte[] bs = shortToByteArray(val);
		write(bs);
	}
	
	public synchronized void writeUnsignedShort(int val) throws IOException {
		byte[] bs = unsignedShortToByteArray(val);
		write(bs);
	}
	
	/**
	 * Example: 1 yields 01 00 00 00, with the least significant byte first.
	 */
	public final static byte[] intToByteArray(int v) {
		ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(v);
		byte[] ret = new byte[4];
		for (int i = 0; i < 4; i++)
			ret[i] = buffer.get(i);
		return ret;
	}
	
	/**
	 * The long fills 8 little-endian bytes and only the first 4, its low half, are kept, so
	 * 0xFFFFFFFFL gives FF FF FF FF and any higher bits are dropped.
	 */
	public final static byte[] unsignedIntToByteArray(long v) {
		ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putLong(v);
		byte[] ret = new byte[4];
		for (int i = 0; i < 4; i++)
			ret[i] = buffer.get(i);
		return ret;
	}
	
	public final static byte[] shortToByteArray(short v) {
		ByteBuffer buffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort(v);
		byte[] ret = new byte[2];
		for (int i = 0; i < 2; i++)
			ret[i] = buffer.get(i);
		return ret;
	}
	
	/**
	 * Same scheme with an int: 65535 gives FF FF, and bits above the low 16 are dropped.
	 */
	public final static byte[] unsignedShortToByteArray(int v) {
		ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(v);
		byte[] ret = new byte[2];
		for (int i = 0; i < 2; i++)
			ret[i] = buffer.get(i);
		return ret;
	}
	
}
