package com.prinofen.dt;

/**
 * The data type codes a driver uses.
 */
public class DT
{
	/**
	 * The type's name, as it stands in a long address (%MW10;INT); null for an unknown code.
	 */
	public static String toName(short type)
	{
		switch(type)
		{
		case 1 : return "BOOL";
		case 25 : return "EBOOL";
		case 2 : return "BYTE";
		case 3 : return "WORD";
		case 4 : return "INT";
		case 5 : return "UINT";
		case 6 : return "DINT";
		case 7 : return "UDINT";
		case 8 : return "REAL";
		case 9 : return "STRING";
		case 10 : return "DT";
		case 14 : return "DATE";
		case 15 : return "TOD";
		case 16 : return "TIME";
		default : return null;
		}
	}
}
