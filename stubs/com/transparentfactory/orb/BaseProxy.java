/*
 * Stand-in for the ORB's proxy base, which no registry serves: a local object holds nothing to release.
 */
package com.transparentfactory.orb;

public class BaseProxy
{
	public void _release() {}
}
