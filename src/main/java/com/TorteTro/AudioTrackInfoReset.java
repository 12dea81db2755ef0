/*
 * Runnable that builds the owner's track info from the item alone. It removes dialog 3 and resets
 * the fields, then fills title and description from the item and leaves every other field blank.
 * It then refreshes and shows dialog 2.
 */
package com.TorteTro;

final class AudioTrackInfoReset implements Runnable
  {
    final Audio461438 owner;
    final AudioItem item;

    AudioTrackInfoReset(final Audio461438 owner, final AudioItem item)
      {
    	this.owner = owner;
        this.item = item;
      } /*constructor*/

    @Override
    public final void run()
      {
        owner.removeDialog(3);

        owner.resetTrackInfo();

        // initialise with default values from current item
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfo();

        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
      } /*run*/
  } /*AudioTrackInfoReset*/
