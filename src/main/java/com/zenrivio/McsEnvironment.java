/*
 * Supplies the two configuration atoms MCS engines start with: the data directory and the
 * connection timeout.
 */
package com.zenrivio;

import android.content.Context;

import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.MCSEngineBase;

/**
 * Builds the configuration atoms that the MCS engines are created with.
 */
public final class McsEnvironment {

	/**
	 * In whole seconds.
	 */
	private static volatile String connTimeout = "10";

	private McsEnvironment() {
	}

	public static void setConnTimeout(String seconds) {
		// The value is not checked here; a non-numeric value makes the next getConfigAtoms throw
		// NumberFormatException.
		connTimeout = seconds;
	}

	public static ConfigAtom[] getConfigAtoms(Context context) {
		// The atoms are rebuilt on each call, so a timeout change applies only to engines created
		// afterwards.
		return new ConfigAtom[] {
				new ConfigAtom(MCSEngineBase.ATOM_DATA_DIR, McsPaths.getMcsDirectory(context)),
				new ConfigAtom(MCSEngineBase.ATOM_CONN_TIMEOUT, Long.parseLong(connTimeout)) };
	}
}
