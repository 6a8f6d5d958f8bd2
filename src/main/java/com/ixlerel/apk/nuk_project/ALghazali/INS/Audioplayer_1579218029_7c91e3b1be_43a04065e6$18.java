package com.ixlerel.apk.nuk_project.ALghazali.INS;

final class Audioplayer_1579218029_7c91e3b1be_43a04065e6$18 implements Runnable
{
    final Audioplayer_1579218029_7c91e3b1be_43a04065e6 outer;
    final AudioItem audioItem;

	Audioplayer_1579218029_7c91e3b1be_43a04065e6$18(Audioplayer_1579218029_7c91e3b1be_43a04065e6 activity, AudioItem item)
	{
		this.outer = activity;
		this.audioItem = item;
	}

	/**
	 * Fallback that fills in only the item's title and location and shows dialog 2 with the rest
	 * empty. Unlike the track info callback, access$5500 runs before the fields are set.
	 */
	@Override
    public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1579218029_7c91e3b1be_43a04065e6.access$5300(outer);
		Audioplayer_1579218029_7c91e3b1be_43a04065e6.access$5500(outer);
		outer.infoTitle = audioItem.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoLocation = audioItem.location;
		Audioplayer_1579218029_7c91e3b1be_43a04065e6.access$5100(outer);
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
