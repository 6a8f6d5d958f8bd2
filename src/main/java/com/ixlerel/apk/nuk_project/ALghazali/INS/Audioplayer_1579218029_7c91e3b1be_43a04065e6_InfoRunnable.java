package com.ixlerel.apk.nuk_project.ALghazali.INS;

final class Audioplayer_1579218029_7c91e3b1be_43a04065e6_InfoRunnable implements Runnable
{
    final Audioplayer_1579218029_7c91e3b1be_43a04065e6 outer;
    final AudioItem audioItem;

	Audioplayer_1579218029_7c91e3b1be_43a04065e6_InfoRunnable(Audioplayer_1579218029_7c91e3b1be_43a04065e6 activity, AudioItem item)
	{
		this.outer = activity;
		this.audioItem = item;
	}

	/**
	 * Fallback that fills in only the item's title and location and shows dialog 2 with the rest
	 * empty. Unlike the track info callback, resetTrackInfoDialog runs before the fields are set.
	 */
	@Override
    public final void run()
	{
		outer.removeDialog(3);
		outer.stopTrackInfoLookup();
		outer.resetTrackInfoDialog();
		outer.infoTitle = audioItem.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoLocation = audioItem.location;
		outer.updateTrackInfo();
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
