package com.prinofen.factorycast.comm;

/**
 * The answer to a write: error code 0 when it was done.
 */
public class SetRefResponse
{
	private int	xactID;
	private int	errorCode;

	public SetRefResponse(int xactID)
	{
		this.xactID = xactID;
	}

	public int getErrorCode() { return errorCode; }
	public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
}
