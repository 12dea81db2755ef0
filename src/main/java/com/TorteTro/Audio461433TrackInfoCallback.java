package com.TorteTro;

final class Audio461433TrackInfoCallback implements TrackInfoCallback {

    Audio461433TrackInfoCallback(Audio461433 audio, AudioItem audioItem) {
        this$0 = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audio461433.access$5300(this$0);
        this$0.infoTitle = item.title;
        // A null result still shows dialog 2, with artist, album and year left blank. The title
        // and description always come from the item.
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoShoutcast = "";
        this$0.infoDescription = item.description;
        Audio461433.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio461433.access$5500(this$0);
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audio461433 this$0;
}
