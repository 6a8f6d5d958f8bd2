/*
 * Shows dialog 2 with only the item's title and location. It closes dialog 3, stops the lookup and
 * resets the dialog, then blanks artist, album, genre and comment, refreshes the display and marks
 * info as available.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

final class AudioInfoRunnable implements Runnable
{
	final Audioplayer_Activity	outer;

	final AudioItem audioItem;

	AudioInfoRunnable(final Audioplayer_Activity _activity, final AudioItem _audioItem)
	{
		outer = _activity;
		audioItem = _audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);

		outer.stopTrackInfoLookup();
		outer.resetTrackInfoDialog();

		outer.trackTitle = audioItem.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackPath = audioItem.location;
		outer.updateTrackInfo();
		outer.trackInfoAvailable = true;
		outer.showDialog(2);
	}
}
