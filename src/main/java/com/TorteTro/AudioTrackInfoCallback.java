/*
 * Fills the owner's track info fields when track info arrives, then removes dialog 3, prepares the
 * track info dialog and shows dialog 2. Title and description always come from the item; artist,
 * album and year come from info, or are blank when info is null.
 */
package com.TorteTro;

final class AudioTrackInfoCallback implements TrackInfoCallback
  {
    final Audio461438 owner;
    final AudioItem item;

    AudioTrackInfoCallback(final Audio461438 owner, final AudioItem item)
      {
    	this.owner = owner;
        this.item = item;
      } /*constructor*/

    @Override
    public final void onTrackInfo(final TrackInfo info)
      {
        owner.removeDialog(3);

        owner.resetTrackInfo();

        // initialise with default values from current item
        owner.trackInfoTitle = item.title;

        if (info != null)
          {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
          }
        else
          {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
          }
        // The shoutcast field is always blanked, whatever info holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfo();

        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
      } /*onTrackInfo*/
  } /*AudioTrackInfoCallback*/
