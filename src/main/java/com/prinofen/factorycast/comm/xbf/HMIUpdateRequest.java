package com.prinofen.factorycast.comm.xbf;

import com.prinofen.factorycast.comm.GetRefRequest;
import com.prinofen.factorycast.comm.UpdateRequest;

/**
 * ClientHandler reads all the requests of a list together.
 */
public class HMIUpdateRequest implements UpdateRequest
{
	private GetRefRequest[] requests;

	public HMIUpdateRequest(GetRefRequest[] requests)
	{
		this.requests = requests;
	}

	public GetRefRequest[] getRequests()
	{
		return requests;
	}
}
