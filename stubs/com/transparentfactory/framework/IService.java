/*
 * Stand-in for the ORB's remote object, which no registry serves: writes a value by name.
 */
package com.transparentfactory.framework;

public interface IService
{
	void setStringValue(String name, String value) throws TechnicalException;
}
