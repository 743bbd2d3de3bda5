/*
 * Stand-in for the ORB's data value, which no registry serves. The value travels as a string: the
 * typed setters write it and the typed getters read it. Its quality is 1 when it holds a value and 0
 * when it is empty; value type 12 marks a float (set by setFloat, or a string with a '.').
 */
package com.transparentfactory.data;

import java.nio.charset.StandardCharsets;

public class Data implements IData
{
	private String	value;
	private int		valueType;
	private boolean	signed	= true;

	public void setString(String value) { this.value = value; }
	public String getString() { return value; }

	public int getQuality() { return value == null || value.isEmpty() ? 0 : 1; }
	public int getValueType() { return valueType == 0 && value != null && value.indexOf('.') >= 0 ? 12 : valueType; }
	public boolean isSignedType() { return signed; }
	public void setSignedType(boolean signed) { this.signed = signed; }

	private long number()
	{
		try
		{
			return Long.parseLong(value);
		}
		catch (NumberFormatException e)
		{
			return (long) Double.parseDouble(value);
		}
	}

	public boolean getBoolean() { return number() != 0; }
	public byte getByte() { return (byte) number(); }
	public short getShort() { return (short) number(); }
	public int getInt() { return (int) number(); }
	public long getLong() { return number(); }
	public float getFloat() { return Float.parseFloat(value); }

	public void setBoolean(boolean value) { this.value = value ? "1" : "0"; }
	public void setByte(byte value) { this.value = String.valueOf(value); }
	public void setShort(short value) { this.value = String.valueOf(value); }
	public void setInt(int value) { this.value = String.valueOf(value); }
	public void setLong(long value) { this.value = String.valueOf(value); }
	public void setFloat(float value) { this.value = String.valueOf(value); valueType = 12; }
	public void setByteArray(byte[] value) { this.value = new String(value, StandardCharsets.ISO_8859_1); }
	public void setTime(long value, int valueType) { this.value = String.valueOf(value); this.valueType = valueType; }
}
