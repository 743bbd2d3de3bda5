package com.prinofen.factorycast.comm;

/**
 * A read of quantity values of one data type (a DT code) from an address.
 */
public class GetRefRequest
{
	private int		xactID;
	private String	address;
	private short	datatype;
	private short	quantity;

	public GetRefRequest(int xactID, String address, short datatype, short quantity)
	{
		this.xactID = xactID;
		this.address = address;
		this.datatype = datatype;
		this.quantity = quantity;
	}

	public int getXactID() { return xactID; }
	public String getAddress() { return address; }
	public short getDatatype() { return datatype; }
	public short getQuantity() { return quantity; }
}
