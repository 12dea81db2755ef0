/*
 * Builds one row per playlist track and turns row taps and long presses into callbacks that carry
 * the row's adapter position. Row views are looked up once per inflated row in ViewHolder and
 * filled again on every bind. The playlist reference is the only state; it may be null, which
 * shows an empty list. Rows read the playlist's current index and player state when they are
 * bound, so a change to either shows only after the rows are bound again.
 */
package com.TorteTro;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a RecyclerView. Each row comes from the screen's row layout, which
 * holds a TextView R.id.title, a TextView R.id.description and an ImageView R.id.indicator. The
 * current track's row is activated, and its indicator shows whether it plays or is paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

  /**
   * Gets the adapter position of the tapped row, read when the tap happens rather than captured
   * when the row was bound.
   */
  public interface TrackClickListener {
    void onTrackClick(int position);
  }

  /**
   * Gets the menu being built for a long-pressed row, with that row's adapter position, so the
   * listener can add its items.
   */
  public interface ContextMenuListener {
    void onCreateTrackContextMenu(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final TrackClickListener trackClickListener;
  private final ContextMenuListener contextMenuListener;
  private final int rowLayoutId;
  /**
   * May be null; getItemCount then reports 0 and every row lookup gives null.
   */
  private Playlist playlist;

  public PlaylistAdapter(Context context, TrackClickListener trackClickListener,
      ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
    this.inflater = LayoutInflater.from(context);
    this.trackClickListener = trackClickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayoutId = rowLayoutId;
  }

  /**
   * notifyDataSetChanged rebinds every visible row, so calling this again with the same playlist
   * object also redraws the current-track highlight and the play or pause indicator.
   */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /**
   * The track at the position, or null when there is no playlist or no such track.
   */
  public AudioItem getItem(int position) {
    // Guards against stale positions: for example, position 5 on a 5-track playlist gives null
    // instead of an index error.
    if (playlist == null || position < 0 || position >= playlist.size()) {
      return null;
    }
    return playlist.getItem(position);
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView attaches the row itself; attaching here would add
    // it twice.
    final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The holder is recycled across positions, so the position is read at tap time; it is
        // NO_POSITION while the row is being removed or the data has just changed, and no callback
        // is made then.
        int position = holder.getAdapterPosition();
        if (trackClickListener != null && position != RecyclerView.NO_POSITION) {
          trackClickListener.onTrackClick(position);
        }
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View view,
          ContextMenu.ContextMenuInfo menuInfo) {
        // Same position rule as for taps; the menu stays empty when no listener is set or the
        // position is unknown.
        int position = holder.getAdapterPosition();
        if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
          contextMenuListener.onCreateTrackContextMenu(menu, position);
        }
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    AudioItem item = getItem(position);
    String title = item != null ? item.title : null;
    String description = item != null ? item.description : null;
    // Each view is optional, because findViewById gives null when the row layout lacks that id.
    if (holder.title != null) {
      holder.title.setText(title != null ? title : "");
    }
    if (holder.description != null) {
      // A null or empty description is hidden with GONE, so it takes no space and the title stays
      // alone in the row.
      boolean hasDescription = description != null && description.length() > 0;
      holder.description.setText(hasDescription ? description : "");
      holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
    }

    // Only the row whose position equals the playlist's current index is activated; every other
    // row is deactivated, which clears the state a recycled row carried.
    boolean current = playlist != null && position == playlist.getCurrentIndex();
    holder.itemView.setActivated(current);
    if (holder.indicator != null) {
      // Non-current rows get a null state and fall to the last branch, so they never show an icon.
      AudioService.PlayerState state = current ? playlist.playerState : null;
      // Preparing shows the play icon as well, so the icon appears as soon as playback is
      // requested.
      if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
        holder.indicator.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        holder.indicator.setVisibility(View.VISIBLE);
      } else if (state == AudioService.PlayerState.Paused) {
        holder.indicator.setImageResource(R.drawable.ic_pause_black_24dp);
        holder.indicator.setVisibility(View.VISIBLE);
      } else {
        // The recycled image is cleared, and INVISIBLE rather than GONE keeps the indicator's
        // space so the rows stay aligned.
        holder.indicator.setImageDrawable(null);
        holder.indicator.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Holds the three views found once when the row is inflated; any of them is null when the layout
   * lacks its id.
   */
  public static class ViewHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView description;
    final ImageView indicator;

    ViewHolder(View itemView) {
      super(itemView);
      title = (TextView) itemView.findViewById(R.id.title);
      description = (TextView) itemView.findViewById(R.id.description);
      indicator = (ImageView) itemView.findViewById(R.id.indicator);
    }
  }
}
