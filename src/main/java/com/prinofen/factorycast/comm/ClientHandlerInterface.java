/*
 * The operations an HMI server invokes on a driver: connect and disconnect, subscriptions with
 * suspend and resume, single reads and writes, and symbol-table, address and polling settings.
 */
package com.prinofen.factorycast.comm;

import com.prinofen.namespace.VarLookupInterface;
import com.prinofen.namespace.VerInfo;

/**
 * The calls an HMI server makes of a driver.
 */
public interface ClientHandlerInterface
{
	void connect(String host, boolean fGetSymbols) throws Exception;
	void disconnect();

	GetRefResponse subscribe(GetRefRequest request) throws Exception;
	GetRefResponse[] subscribeList(GetRefRequest[] requests) throws Exception;
	/**
	 * The tests expect true for a subscribed id and false when it is unsubscribed again.
	 */
	boolean unsubscribe(int id);
	void suspend();
	void resume();

	GetRefResponse getRef(GetRefRequest request) throws Exception;
	SetRefResponse setRef(SetRefRequest request) throws Exception;

	UtilInterface getUtil() throws Exception;
	VarLookupInterface getVarLookup();
	boolean isSymbolTableOK();
	boolean isDebugModeEnabled();
	VerInfo getProgramInfo();

	void setPollingDelay(int delay);
	int getPollingDelay();
	Object getExtension(Class c);
	boolean isUMASSupported();
}
