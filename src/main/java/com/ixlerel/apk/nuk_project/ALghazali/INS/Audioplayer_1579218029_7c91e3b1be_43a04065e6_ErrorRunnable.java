/*
 * Ends a failed track info lookup on the 1579218029 screen: it removes progress dialog 3 and shows
 * a long toast instead of info dialog 2.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

import android.widget.Toast;

final class Audioplayer_1579218029_7c91e3b1be_43a04065e6_ErrorRunnable implements Runnable
{
    final Audioplayer_1579218029_7c91e3b1be_43a04065e6 outer;

	Audioplayer_1579218029_7c91e3b1be_43a04065e6_ErrorRunnable(Audioplayer_1579218029_7c91e3b1be_43a04065e6 activity)
	{
		outer = activity;
	}

	@Override
    public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
