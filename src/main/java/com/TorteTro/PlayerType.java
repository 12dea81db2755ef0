/*
 * Lists the playback modes for podcast tracks; streaming is the only one.
 */
package com.TorteTro;

/**
 * How podcast tracks are played. The ordinal is what the screens send as the
 * "com.TorteTro.extra.PLAYER_TYPE" extra (0 = STREAM).
 */
public enum PlayerType {
  STREAM
}
