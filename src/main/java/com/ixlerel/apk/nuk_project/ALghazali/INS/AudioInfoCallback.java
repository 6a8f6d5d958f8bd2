/*
 * Takes a track info lookup result for one item and closes dialog 3. It stops the lookup, fills
 * the activity's track fields from the item and the result, marks info as available and shows
 * dialog 2.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

final class AudioInfoCallback implements InfoCallback
{
	final Audioplayer_Activity	outer;

	final AudioItem audioItem;

	AudioInfoCallback(final Audioplayer_Activity _activity, final AudioItem _audioItem)
	{
		outer = _activity;
		audioItem = _audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo _trackInfo)
	{
		outer.removeDialog(3);

		outer.stopTrackInfoLookup();

		outer.trackTitle = audioItem.title;
		if (_trackInfo != null)
		{
			outer.trackArtist = _trackInfo.artist;
			outer.trackAlbum = _trackInfo.album;
			outer.trackGenre = _trackInfo.genre;
		}
		else
		{
			// A null result still shows the dialog, with artist, album and genre left blank.
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackPath = audioItem.location;
		outer.updateTrackInfo();
		outer.trackInfoAvailable = true;

		outer.resetTrackInfoDialog();

		outer.showDialog(2);
	}
}
