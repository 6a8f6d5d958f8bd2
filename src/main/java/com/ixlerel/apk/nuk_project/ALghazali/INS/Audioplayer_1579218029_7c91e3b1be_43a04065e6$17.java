package com.ixlerel.apk.nuk_project.ALghazali.INS;

final class Audioplayer_1579218029_7c91e3b1be_43a04065e6$17 implements InfoCallback
{
    final Audioplayer_1579218029_7c91e3b1be_43a04065e6 outer;
    final AudioItem audioItem;

	Audioplayer_1579218029_7c91e3b1be_43a04065e6$17(Audioplayer_1579218029_7c91e3b1be_43a04065e6 activity, AudioItem item)
	{
		outer = activity;
		audioItem = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown with the gathered details. Without track info,
	 * artist, album and year become empty strings, replacing values left from an earlier track.
	 */
	@Override
    public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audioplayer_1579218029_7c91e3b1be_43a04065e6.access$5300(outer);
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
		Audioplayer_1579218029_7c91e3b1be_43a04065e6.access$5100(outer);
		outer.trackInfoLoaded = true;
		Audioplayer_1579218029_7c91e3b1be_43a04065e6.access$5500(outer);
		outer.showDialog(2);
	}
}
