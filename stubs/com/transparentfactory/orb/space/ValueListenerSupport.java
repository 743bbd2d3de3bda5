/*
 * Stand-in for the ORB's value listener, which no registry serves: a topic's first value comes to
 * initValueChange, each later one to valueChange.
 */
package com.transparentfactory.orb.space;

import com.transparentfactory.data.IData;

public class ValueListenerSupport implements AbstractListener
{
	public void notify(Object data, String topic) { valueChange((IData) data, topic); }
	public void initValueChange(IData value, String topic) {}
	public void valueChange(IData value, String topic) {}
}
