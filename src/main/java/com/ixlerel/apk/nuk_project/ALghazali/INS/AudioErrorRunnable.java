/*
 * Closes dialog 3 on the activity, then shows a long toast with the string resource reporting that
 * track info could not be obtained.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

import android.widget.Toast;

final class AudioErrorRunnable implements Runnable
{
	final Audioplayer_Activity	outer;

	AudioErrorRunnable(final Audioplayer_Activity _activity)
	{
		outer = _activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast
				.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
