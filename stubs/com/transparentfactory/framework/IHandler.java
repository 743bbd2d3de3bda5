/*
 * Stand-in for the ORB's handler of an instance on a device, which no registry serves: reads its
 * values, its structured data and its topic.
 */
package com.transparentfactory.framework;

import com.transparentfactory.data.IData;

public interface IHandler extends IService
{
	/**
	 * The value, or null when the instance has no such variable.
	 */
	IData getDataValue(String name) throws TechnicalException;

	Object getData(String name) throws TechnicalException;

	String getTopic() throws TechnicalException;
}
