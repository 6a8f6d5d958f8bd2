package com.ixlerel.apk.nuk_project.ALghazali.INS;

final class Audioplayer_1579219610_07c8abc75e_9d9fbb9eda$18 implements Runnable {
    final Audioplayer_1579219610_07c8abc75e_9d9fbb9eda this$0;
    final AudioItem item;

    Audioplayer_1579219610_07c8abc75e_9d9fbb9eda$18(final Audioplayer_1579219610_07c8abc75e_9d9fbb9eda audioplayer_1579219610_07c8abc75e_9d9fbb9eda, final AudioItem item) {
        this.this$0 = audioplayer_1579219610_07c8abc75e_9d9fbb9eda;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1579219610_07c8abc75e_9d9fbb9eda.access$5300(this.this$0);
        Audioplayer_1579219610_07c8abc75e_9d9fbb9eda.access$5500(this.this$0);
        this.this$0.trackTitle = this.item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
        this.this$0.trackLocation = this.item.location;
        Audioplayer_1579219610_07c8abc75e_9d9fbb9eda.access$5100(this.this$0);
        // Same as the info callback but with every metadata field blank, for when no track info is
        // available. showingTrackInfo is set before the dialog opens.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
