// Stand-in for the licence verification library's policy (obfuscated name t); the library
// itself can't be had here, and the refusing checker reads nothing from it.
package com.google.android.a.a;

import android.content.Context;

public class t
{
	public t(Context context, a_2 obfuscator)
	{
	}
}
