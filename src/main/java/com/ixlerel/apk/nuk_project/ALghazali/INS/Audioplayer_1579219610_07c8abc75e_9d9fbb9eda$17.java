package com.ixlerel.apk.nuk_project.ALghazali.INS;

final class Audioplayer_1579219610_07c8abc75e_9d9fbb9eda$17 implements InfoCallback {
    final Audioplayer_1579219610_07c8abc75e_9d9fbb9eda this$0;
    final AudioItem item;

    Audioplayer_1579219610_07c8abc75e_9d9fbb9eda$17(final Audioplayer_1579219610_07c8abc75e_9d9fbb9eda audioplayer_1579219610_07c8abc75e_9d9fbb9eda, final AudioItem item) {
        this.this$0 = audioplayer_1579219610_07c8abc75e_9d9fbb9eda;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Title and location always come from the
        // item, and the comment is always cleared.
        this.this$0.removeDialog(3);
        Audioplayer_1579219610_07c8abc75e_9d9fbb9eda.access$5300(this.this$0);
        this.this$0.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackGenre = trackInfo.genre;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackLocation = this.item.location;
        Audioplayer_1579219610_07c8abc75e_9d9fbb9eda.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audioplayer_1579219610_07c8abc75e_9d9fbb9eda.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
