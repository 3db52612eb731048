package com.mivorio.dev614087.app1011267;

/**
 * Whether AudioService holds the audio focus.
 */
public enum FocusState {
	/**
	 * There are only two states: the focus is either held or not.
	 */
	NO_FOCUS, FOCUSED
}
