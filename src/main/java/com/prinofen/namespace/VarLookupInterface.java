package com.prinofen.namespace;

/**
 * A driver's symbol table.
 */
public interface VarLookupInterface
{
	/**
	 * The program the table was built for, or null before one is loaded.
	 */
	VerInfo getVerInfo() throws Exception;
}
