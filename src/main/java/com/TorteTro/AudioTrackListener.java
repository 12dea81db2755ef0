package com.TorteTro;

/**
 * Forwards track data to the owner and remembers the URL for selected error codes.
 */
final class AudioTrackListener implements TrackLoader.TrackLoadListener
  {
    final Audio461438 owner;
    final AudioItem item;

    AudioTrackListener(final Audio461438 owner, final AudioItem item)
      {
        this.owner = owner;
        this.item = item;
      } /*constructor*/

    @Override
    public final void onTrackLoaded(final TrackInfo2 track)
      {
        owner.showTrackInfo(item, track);
      } /*onTrackData*/

    @Override
    public final void onError(final String url, final int errno)
      {
        // only these error codes cause the URL to be remembered
        if (errno == -3 || errno == -1)
          {
            // Any other code leaves lastBadUrl unchanged.
            owner.lastBadUrl = url;
          } /*if*/
      } /*onError*/
  } /*AudioTrackListener*/
