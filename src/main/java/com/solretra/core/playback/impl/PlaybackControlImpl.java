/*
 * Forwards every PlaybackControl call to the shared PaStatusMonitor: status listeners map to its
 * status listeners, activity listeners to its PA listeners, and the state comes from its static
 * getPaState.
 */
package com.solretra.core.playback.impl;

import com.solretra.airborne.api.PaStatusMonitor;
import com.solretra.core.playback.PlaybackControl;

public final class PlaybackControlImpl implements PlaybackControl {

	@Override
	public final void addStatusListener(StatusListener listener) {
		PaStatusMonitor.getInstance().addStatusListener(listener);
	}

	@Override
	public final void addActivityListener(ActivityListener listener) {
		PaStatusMonitor.getInstance().addPaListener(listener);
	}

	@Override
	public final void removeStatusListener(StatusListener listener) {
		PaStatusMonitor.getInstance().removeStatusListener(listener);
	}

	@Override
	public final void removeActivityListener(ActivityListener listener) {
		PaStatusMonitor.getInstance().removePaListener(listener);
	}

	@Override
	public final PaState getState() {
		// The returned instance is unused; only the getInstance call itself precedes the static
		// state read.
		PaStatusMonitor.getInstance();
		return PaStatusMonitor.getPaState();
	}

}
