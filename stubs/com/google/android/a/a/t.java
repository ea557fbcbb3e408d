// Stand-in for the licence verification library's policy (obfuscated name t); the library
// itself can't be had here.
package com.google.android.a.a;

import android.content.Context;

public class t
{
	final a_2	obfuscator;

	public t(Context context, a_2 obfuscator)
	{
		this.obfuscator = obfuscator;
	}
}
