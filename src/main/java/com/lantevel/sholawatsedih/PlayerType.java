/*
 * Single-value enum: STREAM has ordinal 0, the only value that extra can carry.
 */
package com.lantevel.sholawatsedih;

/** Kind of player the screens drive; its ordinal is the PLAYER_TYPE extra sent to AudioService. */
public enum PlayerType {
    STREAM
}
