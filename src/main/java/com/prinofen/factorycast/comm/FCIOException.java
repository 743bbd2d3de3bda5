package com.prinofen.factorycast.comm;

/**
 * Thrown when a packet's xway address cannot be mapped.
 */
public class FCIOException extends java.io.IOException
{
public FCIOException(String s) {
	super(s);
}
}
