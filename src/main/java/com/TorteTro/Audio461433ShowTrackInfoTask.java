package com.TorteTro;

final class Audio461433ShowTrackInfoTask implements Runnable {

    Audio461433ShowTrackInfoTask(Audio461433 audio, AudioItem audioItem) {
        this$0 = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the same dialog as the track-info callback, but fills in only the item's title and
        // description.
        this$0.removeDialog(3);
        Audio461433.access$5300(this$0);
        Audio461433.access$5500(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = item.description;
        Audio461433.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audio461433 this$0;
}
