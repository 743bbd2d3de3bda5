/*
 * Stand-in for the ORB's failure to reach a device or an object, which no registry serves.
 */
package com.transparentfactory.framework;

public class TechnicalException extends Exception
{
	public TechnicalException(String message) { super(message); }
}
