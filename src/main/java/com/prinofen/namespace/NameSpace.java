package com.prinofen.namespace;

import com.prinofen.misc.GlobalConfig;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.Properties;

/**
 * The device's symbol table, fetched from the device over FTP. It is a properties file that names
 * the program (program, version) and the access level (accessLevel) a handler gives the table.
 */
public class NameSpace implements VarLookupInterface
{
	public static final String	SYMBOL_FILE	= "/symbols.properties";

	private VerInfo	verInfo;
	private int		accessLevel;

	/**
	 * Throws when the file cannot be fetched, for example on a wrong password.
	 */
	public void init(String host, String user, String password) throws Exception
	{
		Properties table = new Properties();
		try (InputStream in = new URL("ftp://" + user + ":" + password + "@" + host + SYMBOL_FILE).openStream())
		{
			table.load(in);
		}
		verInfo = new VerInfo(table.getProperty("program"), table.getProperty("version"));
		accessLevel = Integer.parseInt(table.getProperty("accessLevel", "0"));
	}

	public void init(InetAddress host) throws Exception
	{
		init(host.getHostAddress(), GlobalConfig.getFtpUser(), GlobalConfig.getFtpPassword());
	}

	public VerInfo getVerInfo()
	{
		return verInfo;
	}

	public int getAccessLevel()
	{
		return accessLevel;
	}
}
