package com.prinofen.factorycast.comm;

/**
 * The answer to a read: values is an array of quantity elements of the Java type that holds the
 * data type (boolean[], byte[], short[], int[], long[] or float[]), and error code 0 when they
 * are valid.
 */
public class GetRefResponse
{
	private int		xactID;
	private Object	values;
	private int		errorCode;

	public GetRefResponse(int xactID, short quantity, short datatype)
	{
		this.xactID = xactID;
		switch(datatype)
		{
		case 1 :
		case 25 :
			values = new boolean[quantity];
			break;
		case 2 :
		case 9 :
			values = new byte[quantity];
			break;
		case 3 :
		case 4 :
			values = new short[quantity];
			break;
		case 5 :
		case 6 :
		case 14 :
		case 15 :
			values = new int[quantity];
			break;
		case 7 :
		case 10 :
		case 16 :
			values = new long[quantity];
			break;
		case 8 :
			values = new float[quantity];
			break;
		}
	}

	public int getXactID() { return xactID; }
	public Object getValues() { return values; }
	public int getErrorCode() { return errorCode; }
	public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
}
