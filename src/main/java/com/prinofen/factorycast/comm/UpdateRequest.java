package com.prinofen.factorycast.comm;

/**
 * A group of requests that a driver reads together.
 */
public interface UpdateRequest
{
	GetRefRequest[] getRequests();
}
