/*
 * Stand-in for the ORB's subscription handle, which no registry serves.
 */
package com.transparentfactory.orb.space;

public interface ISubscriber
{
}
