/*
 * Stand-in for the ORB's subscription, which no registry serves: a listener on topics, for a process.
 */
package com.transparentfactory.orb.space;

public class Subscriber implements ISubscriber
{
	public final Object				owner;
	public final String[]			topics;
	public final AbstractListener	listener;

	public Subscriber(Object owner, String[] topics, AbstractListener listener)
	{
		this.owner = owner;
		this.topics = topics;
		this.listener = listener;
	}
}
