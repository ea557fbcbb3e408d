// Stand-in for the licence verification library's obfuscator (obfuscated name a_2); the library
// itself can't be had here, and the refusing checker reads nothing from it.
package com.google.android.a.a;

public class a_2
{
	public a_2(byte[] salt, String packageName, String deviceId)
	{
	}
}
