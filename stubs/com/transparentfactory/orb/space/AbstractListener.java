/*
 * Stand-in for the ORB's topic listener, which no registry serves.
 */
package com.transparentfactory.orb.space;

public interface AbstractListener
{
	void notify(Object data, String topic);
}
