package com.prinofen.factorycast.comm;

import java.lang.reflect.Array;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The HMI server of the tests: keeps every response that reaches valueChanged.
 */
public class Responses implements ServerHandlerInterface
{
	public final List<GetRefResponse>	seen	= new CopyOnWriteArrayList<>();

	public void valueChanged(GetRefResponse response)
	{
		seen.add(response);
	}

	/**
	 * Whether a response came for xact with the error code and, unless value is null, that first value.
	 */
	public boolean got(int xact, int error, Object value)
	{
		for (GetRefResponse r : seen)
			if (r.getXactID() == xact && r.getErrorCode() == error && (value == null || value.equals(Array.get(r.getValues(), 0))))
				return true;
		return false;
	}

	public void await(int xact, int error, Object value) throws InterruptedException
	{
		for (int i = 0; i < 500 && !got(xact, error, value); i++)
			Thread.sleep(20);
		assertTrue(got(xact, error, value), "no response " + error + " " + value + " for xact " + xact);
	}
}
