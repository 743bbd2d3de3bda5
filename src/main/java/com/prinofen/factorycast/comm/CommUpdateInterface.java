package com.prinofen.factorycast.comm;

import java.util.Vector;

/**
 * What a subscription list needs of a driver: group requests into update requests, and read one.
 */
public interface CommUpdateInterface
{
	/**
	 * Returns a Vector of UpdateRequest.
	 */
	Vector createRequests(GetRefRequest requests[]) throws Exception;

	GetRefResponse[] getRefs(UpdateRequest req) throws Exception;
}
