/*
 * Stand-in for the ORB's client process of an applet, which no registry serves: the applet's web
 * server port is not needed to reach the stand-in device.
 */
package com.transparentfactory.framework.client;

public class AppletProcess extends ClientProcess
{
	public AppletProcess(String host, Integer port) throws InstantiationException
	{
		super(host);
	}
}
