// Stand-in for the licence verification library's checker (obfuscated name i). There is no
// licence server here, so this checker always refuses: every check answers "not licensed"
// (561) on the main thread. It holds no key and nothing makes it allow.
package com.google.android.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class i
{
	/** The reason code of a refused licence. */
	static final int	NOT_LICENSED	= 561;

	private final Handler	handler	= new Handler(Looper.getMainLooper());

	public i(Context context, t policy, String publicKey)
	{
	}

	/** Checks the licence and answers the callback. */
	public void a(final m callback)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				callback.a(NOT_LICENSED);
			}
		});
	}

	/** Called when the caller is destroyed; drops pending answers. */
	public void a()
	{
		handler.removeCallbacksAndMessages(null);
	}
}
