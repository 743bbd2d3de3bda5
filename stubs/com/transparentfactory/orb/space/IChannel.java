/*
 * Stand-in for the ORB's channel, which no registry serves: subscriptions to topics.
 */
package com.transparentfactory.orb.space;

public interface IChannel
{
	ISubscriber subscribe(String topic, AbstractListener listener);
	ISubscriber subscribe(String[] topics, AbstractListener listener);
	void unSubscribe(ISubscriber subscriber);
}
