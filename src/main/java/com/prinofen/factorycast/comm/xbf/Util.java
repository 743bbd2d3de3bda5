/*
 * Converts between address strings, channel topics and typed value arrays. Address checks and
 * compatible-type lookups go through the protocol Parser with the protocol from setProtocol. Topic
 * building uses the host name and protocol set beforehand. DataToDT and DTToData copy element 0 of
 * a typed array to and from an IData according to a type code, and buildResponse uses DataToDT to
 * fill responses.
 */
package com.prinofen.factorycast.comm.xbf;

import com.prinofen.factorycast.comm.GetRefRequest;
import com.prinofen.factorycast.comm.GetRefResponse;
import com.prinofen.factorycast.comm.UtilInterface;
import com.prinofen.util.control.Parser;
import com.transparentfactory.data.IData;

import java.util.StringTokenizer;

public class Util implements UtilInterface
{
	private String localhostName = null;
	private String mProtocol = null;
	
	public void setlocalhostName(String hostName)
	{
		localhostName = hostName;
	}

	public void setProtocol(String proto)
	{
		mProtocol = proto;
	}
	
	/**
	 * Only direct addresses get a prefix, and only when a host name is set; setProtocol must have
	 * been called by then. For example, "%MW10" with host "plc1" becomes "plc1.%MW10", and under
	 * MODBUS the data type name is appended after a ";".
	 */
	public String getLongAddress(String addr, String dataType) throws Exception
	{
		if (isDirectAddress(addr))
		{
			if (localhostName != null)
			{
				if ( mProtocol.equals("MODBUS") )
				{
					addr = addr + ";" + dataType;
				}
				return localhostName + "." + addr;
			}
			else
				return addr;
		}
		else
			return addr;
	}

	/**
	 * Any exception from the parser counts as invalid.
	 */
	boolean IsValidAddress(String address)
	{
		try
		{
			// Parse the address to ensure the address is a valid one
			Parser.parse(mProtocol, address, null);
		}
		catch(Exception ex)
		{
			// This is an invalid address, return FALSE
			return false;
		}

		// If no exception is thrown in the above try code, then this is a
		// valid address
		return true;
	}

	/**
	 * A null or empty address, or one the parser rejects, yields the single-element array {0}.
	 */
	public short[] getDataTypesFromAddress(String address) throws Exception
	{
		if (address == null || address.length() == 0)
			return new short[]
			{ 0 };
		try
		{
			Parser parser = Parser.parse(mProtocol, address, null);
			return parser.getCompatibleDataTypes(false);
		}
		catch (Exception e)
		{
			return new short[]
			{ 0 };
		}
	}

	/**
	 * The run of trailing digits is read as a number and counted up, and the text before it is
	 * kept as the prefix. For example, "R007" with 2 tags gives end 7 and prefix "R", so the
	 * result is "R007", "R8": leading zeros are lost after the first entry. An all-digit address
	 * gets an empty prefix.
	 */
	public String[] getAddressSeries(String startAddress, short dataType, int numoftags)
	throws Exception
	{
		String[] addresses = new String[numoftags];
		String prefix = "";
		int end = 0;
		int currentDigit = 1;
		for (int i = startAddress.length() - 1; i >= 0; --i)
		{
			char c = startAddress.charAt(i);
			if (Character.isDigit(c) == false)
			{
				prefix = startAddress.substring(0, Math.min(i + 1, startAddress.length()));
				break;
			} else
			{
				end += currentDigit * (c - '0');
				currentDigit *= 10;
			}
		}
		addresses[0] = startAddress;
		for (int i = 1; i < numoftags; ++i)
		{
			addresses[i] = prefix + (end + i);
		}
		return addresses;
	}

	/**
	 * An address that does not start with '%' is direct only when the dot splits it into a single
	 * token, so "tag" is direct and "plc1.tag" is not.
	 */
	public boolean isDirectAddress(String address) throws Exception
	{
		// First character is %
		if (address.charAt(0) == '%')
		{
			return true;
		}
		
		StringTokenizer tokens = new StringTokenizer(address, ".");
		if (tokens.countTokens() == 1)
			return true;

		return false;
	}

	public String normalizeAddress(String address) throws Exception
	{
		new StringTokenizer(address, ". ").countTokens();
		return address;
	}

	/**
	 * Returns the text before the second dot, so "a.b.c.d" gives "a.b".
	 */
	public String getInstance(String longAddress)
	{
		int index = longAddress.indexOf('.');
		return longAddress.substring(0, longAddress.indexOf('.', index + 1));
	}

	/**
	 * Returns the text after the second dot, so "a.b.c.d" gives "c.d". With fewer than two dots,
	 * indexOf returns -1 and the whole string comes back.
	 */
	public String getObject(String longAddress)
	{
		int index = longAddress.indexOf('.');
		return longAddress.substring(longAddress.indexOf('.', index + 1) + 1);
	}

	/**
	 * mValue must be an array whose element type matches the type code. Only element 0 is written,
	 * except for code 9. An unknown code only prints a message.
	 */
	public void DataToDT(Object mValue, short mType, IData obj)
	{
		switch(mType)
		{
		case 1 :
		case 25 :
			boolean[] booleanValues = (boolean[]) mValue;
			booleanValues[0] = obj.getBoolean();
			break;

		case 2 :
			byte[] byteValues = (byte[]) mValue;
			byteValues[0] = obj.getByte();
			break;
		case 4 :
			short[] shortValues = (short[]) mValue;
			shortValues[0] = obj.getShort();
			break;
		case 3 :
			shortValues = (short[]) mValue;
			shortValues[0] = obj.getShort();
			break;
		case 6 :
		case 14 :
		case 15 :
			int[] intValues = (int[]) mValue;
			intValues[0] = obj.getInt();
			break;
		case 5 :
			intValues = (int[]) mValue;

			// A negative signed value is reinterpreted as 16-bit unsigned: -1 becomes -1 + 65535 +
			// 1 = 65535.
			if ( (obj.isSignedType()) && (obj.getInt() < 0) )
			{
				intValues[0] = obj.getInt() + 0xFFFF + 1;
			}
			else
			{
				intValues[0] = obj.getInt();
			}
			break;
		case 10 :
		case 16 :
			long[] longValues = (long[]) mValue;
			longValues[0] = obj.getLong();
			break;
		case 7 :
			longValues = (long[]) mValue;

			// The same reinterpretation for 32 bits: -1 becomes 4294967295.
			if ( (obj.isSignedType()) && (obj.getLong() < 0) )
			{
				longValues[0] = obj.getLong() + 0xFFFFFFFFL + 1;
			}
			else
			{
				longValues[0] = obj.getLong();
			}
			break;
		case 8 :
			float[] floatValues = (float[]) mValue;
			// When the value type is not 12, the int is taken as raw float bits.
			if ( (obj.getValueType() == 12) )
				floatValues[0] = obj.getFloat();
			else
				floatValues[0] = Float.intBitsToFloat(obj.getInt());
			break;
		case 9 :
			// One byte is stored per char, keeping only its low 8 bits, for as many bytes as the
			// buffer holds.
			byte[] strBuffer = (byte[]) mValue;
			String str = obj.getString();
			for (int i = 0; i < strBuffer.length; i++)
				strBuffer[i] = (byte) str.charAt(i);
			break;

		default :
			System.out.println("UNKNOWN TYPE");
			break;
		}
	}

	/**
	 * Codes 3 and 5 mark the value unsigned and then fall into the store for 4 and 6; code 7 does
	 * the same before its own long store. Codes 10, 14, 15 and 16 store a time, each with its own
	 * format id. Unknown codes leave obj untouched.
	 */
	public void DTToData(Object mValue, short mType, IData obj)
	{
		switch(mType)
		{
		case 1 :
			{
				boolean[] booleanValues = (boolean[]) mValue;
				obj.setBoolean(booleanValues[0]);
			}
			break;

		case 2 :
			{
				byte[] byteValues = (byte[]) mValue;
				obj.setByte(byteValues[0]);
			}
			break;
		case 3 :
			obj.setSignedType(false);
		case 4 :
			{
				short[] shortValues = (short[]) mValue;
				if ( (obj.getValueType() == 8) )
					obj.setInt(shortValues[0]);
				else
					obj.setShort(shortValues[0]);
			}
			break;
		case 5 :
			obj.setSignedType(false);
		case 6 :
			{
				int[] intValues = (int[]) mValue;
				obj.setInt(intValues[0]);
			}
			break;
		case 7 :
			obj.setSignedType(false);
			{
				long[] longValues = (long[]) mValue;
				obj.setLong(longValues[0]);
			}
			break;
		case 8 :
			{
				float[] floatValues = (float[]) mValue;
				if ( (obj.getValueType() == 12) )
					obj.setFloat(floatValues[0]);
				else
					obj.setInt(Float.floatToIntBits(floatValues[0]));
			}
			break;
		case 9 :
			{
				byte[] strValues = (byte[]) mValue;
				obj.setByteArray(strValues);
			}
			break;
		// Time codes with long arrays are 10 and 16; codes 14 and 15 read int arrays.
		case 10 :
			{
				long[] longValues = (long[]) mValue;
				obj.setTime(longValues[0], 21);
			}
			break;

		case 14 :
			{
				int[] longValues = (int[]) mValue;
				obj.setTime(longValues[0], 18);
			}
			break;

		case 15 :
			{
				int[] longValues = (int[]) mValue;
				obj.setTime(longValues[0], 19);
			}
			break;

		case 16 :
			{
				long[] longValues = (long[]) mValue;
				obj.setTime(longValues[0], 20);
			}
			break;
		}
	}

	/**
	 * Only quality 1 fills values; any other quality gives a bad response with code 109.
	 */
	public GetRefResponse buildResponse(GetRefRequest request, IData value)
	{
		GetRefResponse response = null;

		// Check if the quality is GOOD
		if (value.getQuality() == 1)
		{
			// Get the datatype of the request
			short mDataType = request.getDatatype();
			// For code 9 the response is sized to the string length, so the byte copy in DataToDT
			// covers exactly the string.
			if (mDataType == 9)
			{
				// Response type is string, we need to get the length of the reply
				short length = (short) value.getString().length();

				// Create the reply with the correct length of the string
				response = new GetRefResponse(request.getXactID(), length, request.getDatatype());
			} else
			{
				// Create the GetRefResponse according to the quantity sent in the
				// request
				response = new GetRefResponse(request.getXactID(), request.getQuantity(), request.getDatatype());
			}

			// Convert from the value to specific data type
			DataToDT(response.getValues(), mDataType, value);
		} else
		{
			response = buildBadResponse(request, 109);
		}
		return response;

	}

	/**
	 * The response is sized by the request quantity, and its values are left as the constructor
	 * made them.
	 */
	public GetRefResponse buildBadResponse(GetRefRequest request, int errcode)
	{
		// construct the response according to quantity
		GetRefResponse response = new GetRefResponse(request.getXactID(), request.getQuantity(), request.getDatatype());
		response.setErrorCode(errcode);
		return response;
	}

}
