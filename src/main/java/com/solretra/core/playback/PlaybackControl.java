/*
 * Defines access to playback status: listeners for a connection flag and for active or inactive
 * changes, plus a query for the current PaState (on, off or unavailable).
 */
package com.solretra.core.playback;

public interface PlaybackControl {

	interface StatusListener {
		void onStatusChanged(final boolean isPaConnected);
	}

	interface ActivityListener {
		void onActive();

		void onInactive();
	}

	enum PaState {
		PA_ON, PA_OFF, PA_UNAVAILABLE
	}

	void addStatusListener(StatusListener listener);

	void addActivityListener(ActivityListener listener);

	void removeStatusListener(StatusListener listener);

	void removeActivityListener(ActivityListener listener);

	PaState getState();

}
