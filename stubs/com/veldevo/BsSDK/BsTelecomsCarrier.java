// Stand-in for the maker's SDK (com.veldevo.BsSDK): telecom carrier of the SIM.
package com.veldevo.BsSDK;

public enum BsTelecomsCarrier
{
	UNKNOWN, DOCOMO, KDDI, SOFTBANK
}
