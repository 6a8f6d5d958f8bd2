/*
 * Handles the track info for one AudioItem: it clears dialog 3, fills the activity's info fields
 * and shows dialog 2. A null TrackInfo blanks artist, album and year, and title and location
 * always come from the item.
 */
package com.ixlerel.apk.nuk_project.ALghazali.INS;

final class Audioplayer_1579218029_7c91e3b1be_43a04065e6_InfoCallback implements InfoCallback
{
    final Audioplayer_1579218029_7c91e3b1be_43a04065e6 outer;
    final AudioItem audioItem;

	Audioplayer_1579218029_7c91e3b1be_43a04065e6_InfoCallback(Audioplayer_1579218029_7c91e3b1be_43a04065e6 activity, AudioItem item)
	{
		outer = activity;
		audioItem = item;
	}

	@Override
    public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.stopTrackInfoLookup();
		outer.infoTitle = audioItem.title;
		if (trackInfo != null)
		{
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoLocation = audioItem.location;
		outer.updateTrackInfo();
		outer.trackInfoLoaded = true;
		// Runs after the fields are filled and trackInfoLoaded is set.
		outer.resetTrackInfoDialog();
		outer.showDialog(2);
	}
}
