/*
 * Abstract base for UI components, passing the writer, the input and output parameters and an
 * optional session up to Html.
 */
package com.hp.amgr.ui.sim2.components;

import com.hp.amgr.ui.sim2.Html;
import com.hp.amgr.ui.sim2.util.Parms;

import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

public abstract class Component extends Html {
	public Component(
		PrintWriter newOut,
		Parms newParmsIn,
		Parms newParmsOut,
		HttpSession newSession
		) {
		super(newOut, newParmsIn, newParmsOut, newSession);
	}

	/**
	 * For components without a session: null is passed up as the session.
	 */
	public Component(
		PrintWriter newOut,
		Parms newParmsIn,
		Parms newParmsOut
		) {
		super(newOut, newParmsIn, newParmsOut, null);
	}
} // end of class Component
