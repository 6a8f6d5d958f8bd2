/*
 * Adapts a playlist request for one AudioItem to the activity. Results go to handleAudioResult
 * together with the item, and errors only set the activity's errorMessage.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

final class Audioplayer_1579218029_7c91e3b1be_43a04065e6_PlaylistCallback implements PlaylistRequest.PlaylistCallback
{
    final Audioplayer_1579218029_7c91e3b1be_43a04065e6 outer;
    final AudioItem audioItem;

	Audioplayer_1579218029_7c91e3b1be_43a04065e6_PlaylistCallback(Audioplayer_1579218029_7c91e3b1be_43a04065e6 activity, AudioItem item)
	{
		this.outer = activity;
		this.audioItem = item;
	}

	@Override
    public final void onResult(AudioResult audioResult)
	{
		this.outer.handleAudioResult(this.audioItem, audioResult);
	}

	@Override
    public final void onError(String errorMessage, int errorType)
	{
		// Only these two errors store the message on the activity; any other type is ignored.
		switch (errorType)
		{
			case PlaylistRequest.ERROR_NO_ENTRY:
			case PlaylistRequest.ERROR_UNREADABLE:
				// A later error of either type overwrites an earlier message.
				outer.errorMessage = errorMessage;
		}
	}
}
