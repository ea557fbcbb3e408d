// Stand-in for the licence verification library's obfuscator (obfuscated name a_2); the library
// itself can't be had here. It only keeps what it is given.
package com.google.android.a.a;

public class a_2
{
	final byte[]	salt;
	final String	packageName;
	final String	deviceId;

	public a_2(byte[] salt, String packageName, String deviceId)
	{
		this.salt = salt;
		this.packageName = packageName;
		this.deviceId = deviceId;
	}
}
