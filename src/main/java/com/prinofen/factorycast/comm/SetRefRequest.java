package com.prinofen.factorycast.comm;

/**
 * A write of values (an array as in GetRefResponse) of one data type to an address.
 */
public class SetRefRequest
{
	private int		xactID;
	private String	address;
	private short	datatype;
	private Object	values;

	public SetRefRequest(int xactID, String address, short datatype, Object values)
	{
		this.xactID = xactID;
		this.address = address;
		this.datatype = datatype;
		this.values = values;
	}

	public int getXactID() { return xactID; }
	public String getAddress() { return address; }
	public short getDatatype() { return datatype; }
	public Object getValues() { return values; }
}
