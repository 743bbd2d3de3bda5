/*
 * Two VerInfo are equal when both name and version match; hashCode uses the same two fields.
 */
package com.prinofen.namespace;

import java.util.Objects;

/**
 * A program's name and version.
 */
public class VerInfo
{
	private String	name;
	private String	version;

	public VerInfo(String name, String version)
	{
		this.name = name;
		this.version = version;
	}

	public boolean equals(Object o)
	{
		return o instanceof VerInfo && Objects.equals(name, ((VerInfo) o).name) && symbolVerSame((VerInfo) o);
	}

	public int hashCode()
	{
		return Objects.hash(name, version);
	}

	/**
	 * Ignores the name: Line1 1.2 and Line2 1.2 share a symbol version yet are not equal.
	 */
	public boolean symbolVerSame(VerInfo other)
	{
		return other != null && Objects.equals(version, other.version);
	}

	public String toDisplayString()
	{
		return name + " " + version;
	}
}
