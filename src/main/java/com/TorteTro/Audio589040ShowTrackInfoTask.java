package com.TorteTro;

/**
 * Fallback that shows only the item's title and description, with artist, album, year and
 * shoutcast blanked.
 */
final class Audio589040ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio589040 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.removeAllDialogs();
        this$0.stopWaiting();
        this$0.trackTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        this$0.showPlayerTabs();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio589040ShowTrackInfoTask(Audio589040 audio589040, AudioItem audioitem)
    {
        this$0 = audio589040;
        item = audioitem;
    }
}
