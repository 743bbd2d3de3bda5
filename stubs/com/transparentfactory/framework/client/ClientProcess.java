/*
 * Stand-in for the ORB's client process, which no registry serves. It reaches the stand-in device
 * (standin.Device) started in this JVM for its host, and is its own channel and finder.
 */
package com.transparentfactory.framework.client;

import com.transparentfactory.framework.IHandler;
import com.transparentfactory.framework.TechnicalException;
import com.transparentfactory.orb.space.AbstractListener;
import com.transparentfactory.orb.space.IChannel;
import com.transparentfactory.orb.space.ISubscriber;
import com.transparentfactory.orb.space.Subscriber;
import standin.Device;

public class ClientProcess implements IChannel
{
	private static ClientProcess	process;

	private final String	host;
	private Device			device;

	public ClientProcess(String host) throws InstantiationException
	{
		this.host = host;
	}

	/**
	 * The process started last and not yet disposed, or null.
	 */
	public static ClientProcess getProcess() { return process; }

	public void start() throws TechnicalException
	{
		device = Device.find(host);
		if (device == null)
			throw new TechnicalException("No device answers at " + host);
		process = this;
	}

	public void stop()
	{
		if (device != null)
			device.disconnect(this);
		device = null;
	}

	public void dispose()
	{
		if (process == this)
			process = null;
	}

	public IChannel getChannel() { return this; }
	public ClientProcess getFinder() { return this; }

	/**
	 * A handler for the instance, or null when the device has none.
	 */
	public IHandler getObject(String name) throws TechnicalException
	{
		if (device == null || Device.find(host) != device)
			throw new TechnicalException("Not connected to " + host);
		return device.getObject(name);
	}

	public ISubscriber subscribe(String topic, AbstractListener listener)
	{
		return subscribe(new String[] { topic }, listener);
	}

	public ISubscriber subscribe(String[] topics, AbstractListener listener)
	{
		Subscriber subscriber = new Subscriber(this, topics, listener);
		if (device != null)
			device.subscribe(subscriber);
		return subscriber;
	}

	public void unSubscribe(ISubscriber subscriber)
	{
		if (device != null)
			device.unSubscribe((Subscriber) subscriber);
	}
}
