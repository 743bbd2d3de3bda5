package com.prinofen.factorycast.comm;

/**
 * Implemented by the HMI server that uses a driver: it receives each subscription response.
 */
public interface ServerHandlerInterface
{
	void valueChanged(GetRefResponse response);
}
