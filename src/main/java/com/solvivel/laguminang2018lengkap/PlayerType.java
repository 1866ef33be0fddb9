/*
 * Holds a single constant, so every PLAYER_TYPE ordinal is 0.
 */
package com.solvivel.laguminang2018lengkap;

/** How the audio service plays; intents carry the ordinal as PLAYER_TYPE. */
enum PlayerType {
    STREAM
}
