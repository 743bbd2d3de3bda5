/*
 * Stand-in for the ORB's data value interface, which no registry serves: the members the driver calls.
 */
package com.transparentfactory.data;

public interface IData
{
	int getQuality();
	int getValueType();
	boolean isSignedType();
	boolean getBoolean();
	byte getByte();
	short getShort();
	int getInt();
	long getLong();
	float getFloat();
	String getString();

	void setSignedType(boolean signed);
	void setBoolean(boolean value);
	void setByte(byte value);
	void setShort(short value);
	void setInt(int value);
	void setLong(long value);
	void setFloat(float value);
	void setByteArray(byte[] value);
	void setTime(long value, int valueType);
}
