/*
 * Checked exception that reports a failed HMI connection, with or without a message.
 */
package com.prinofen.factorycast.comm.xbf;

public class HMIException extends java.lang.Exception
{
public HMIException() {
	super();
}
public HMIException(String s) {
	super(s);
}
}
