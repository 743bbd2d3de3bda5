package com.prinofen.misc;

/**
 * Settings, read from system properties: comm.ftp.user and comm.ftp.password log in to a
 * device's FTP server.
 */
public class GlobalConfig
{
	public static String getFtpUser()
	{
		return System.getProperty("comm.ftp.user", "USER");
	}

	public static String getFtpPassword()
	{
		return System.getProperty("comm.ftp.password", "USER");
	}
}
