/*
 * Runnable that fills the owner's track-info fields from the audio item alone, with artist, album,
 * year and shoutcast set to empty strings, then removes dialog 3 and shows dialog 2.
 */
package com.TorteTro;

final class Audio461430_ShowTrackInfoTask implements Runnable
{
    final Audio461430 owner;
    final AudioItem item;
    
    Audio461430_ShowTrackInfoTask(Audio461430 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Views are refreshed only after every field is assigned, so they show this item's values.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
