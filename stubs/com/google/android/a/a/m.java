// Stand-in for the licence verification library's checker callback (obfuscated name m); the
// library itself can't be had here.
package com.google.android.a.a;

/** Callback of the licence check: a() allowed, a(reason) not allowed, b() application error. */
public interface m
{
	void a();

	void a(int reason);

	void b();
}
