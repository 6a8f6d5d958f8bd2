/*
 * Passes a playlist request result for one item to the activity. On error it records the playlist
 * id as pending only for the no entry and unreadable codes, and ignores every other error code.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

final class AudioPlaylistCallback implements PlaylistRequest.PlaylistCallback
{
	final Audioplayer_Activity	outer;

	final AudioItem audioItem;

	AudioPlaylistCallback(final Audioplayer_Activity _activity, final AudioItem _audioItem)
	{
		outer = _activity;
		audioItem = _audioItem;
	}

	@Override
	public final void onResult(final AudioResult _audioResult)
	{
		outer.handleAudioResult(audioItem, _audioResult);
	}

	@Override
	public final void onError(String playlistId, int _errRes)
	{
		if (_errRes == PlaylistRequest.ERROR_NO_ENTRY || _errRes == PlaylistRequest.ERROR_UNREADABLE)
		{
			outer.pendingPlaylistId = playlistId;
		}
	}
}
