/*
 * Address helpers of a driver; in ClientHandler's tests, for example, a series of 3 INT addresses
 * from %MW9 is %MW9, %MW10, %MW11.
 */
package com.prinofen.factorycast.comm;

/**
 * A driver's address utilities.
 */
public interface UtilInterface
{
	String getLongAddress(String addr, String dataType) throws Exception;
	boolean isDirectAddress(String address) throws Exception;
	String normalizeAddress(String address) throws Exception;
	String[] getAddressSeries(String startAddress, short dataType, int numoftags) throws Exception;
	short[] getDataTypesFromAddress(String address) throws Exception;
}
