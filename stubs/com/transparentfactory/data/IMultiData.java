/*
 * Stand-in for the ORB's structured value, which no registry serves: its fields by name.
 */
package com.transparentfactory.data;

public interface IMultiData
{
	IData getData(String name);
}
