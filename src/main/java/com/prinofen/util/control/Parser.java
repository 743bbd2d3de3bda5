package com.prinofen.util.control;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a direct address for a protocol (MODBUS or UNITE): %M<n> (bit), %MW<n> (word),
 * %MD<n> (double word) or %MF<n> (real).
 */
public class Parser
{
	private static final Pattern	DIRECT	= Pattern.compile("%(M|MW|MD|MF)\\d+", Pattern.CASE_INSENSITIVE);

	private String	object;

	private Parser(String object)
	{
		this.object = object;
	}

	/**
	 * Throws for an unknown protocol or an address it does not take; x is not used.
	 */
	public static Parser parse(String protocol, String address, Object x) throws Exception
	{
		Matcher m = DIRECT.matcher(address);
		if (!("MODBUS".equals(protocol) || "UNITE".equals(protocol)) || !m.matches())
			throw new Exception("Invalid address " + address + " for protocol " + protocol);
		return new Parser(m.group(1).toUpperCase());
	}

	/**
	 * The DT codes the address can hold; the flag is not used.
	 */
	public short[] getCompatibleDataTypes(boolean all)
	{
		switch(object)
		{
		case "M" : return new short[] { 1, 25 };
		case "MW" : return new short[] { 4, 5, 3 };
		case "MD" : return new short[] { 6, 7, 14, 15, 16 };
		default : return new short[] { 8 };
		}
	}
}
