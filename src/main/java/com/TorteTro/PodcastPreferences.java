/*
 * Reads the podcast player choice from the default shared preferences. The stored string must
 * equal a PlayerType constant's name exactly, case included, so "stream" in lower case matches
 * nothing and gives STREAM.
 */
package com.TorteTro;

import android.content.Context;
import android.preference.PreferenceManager;

/** Podcast settings kept in the default shared preferences. */
public final class PodcastPreferences {
  /**
   * Preference key under which the PlayerType name is stored.
   */
  static final String KEY_PLAYER_TYPE = "podcast_player_type";

  private PodcastPreferences() {
  }

  /** The stored player type name; STREAM when unset or unknown. */
  public static PlayerType getPlayerType(Context context) {
    String name = PreferenceManager.getDefaultSharedPreferences(context)
        .getString(KEY_PLAYER_TYPE, null);
    if (name != null) {
      for (PlayerType type : PlayerType.values()) {
        if (type.name().equals(name)) {
          return type;
        }
      }
    }
    return PlayerType.STREAM;
  }
}
