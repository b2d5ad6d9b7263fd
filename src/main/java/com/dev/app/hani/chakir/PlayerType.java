/*
 * With only one constant, every PlayerType value is STREAM.
 */
package com.dev.app.hani.chakir;

/**
 * How a track is played. STREAM is ordinal 0, the PLAYER_TYPE value the screens send.
 */
public enum PlayerType {
	STREAM
}
