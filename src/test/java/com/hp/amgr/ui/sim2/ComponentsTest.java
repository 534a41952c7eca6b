/*
 * Prints an HRow marked deletable to a string. An apostrophe in its delete warning must come out
 * as \x27, so it cannot end the single-quoted string inside the confirm script.
 */
package com.hp.amgr.ui.sim2;

import static org.junit.Assert.assertTrue;

import com.hp.amgr.ui.sim2.components.HRow;
import com.hp.amgr.ui.sim2.util.Parms;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

// Components alone, where no screen gives them the input.
public class ComponentsTest {

	@Test
	public void deleteWarningWithAnApostropheStaysOneScriptString() {
		StringWriter html = new StringWriter();
		HRow row = new HRow(new PrintWriter(html), new Parms(), new Parms());
		row.setDeletable(true);
		row.setDeleteWarningMsg("Delete the host's template?");
		row.addButtons();
		row.print();
		// On failure, the whole HTML is shown as the message.
		assertTrue(html.toString(), html.toString().contains("confirm('Delete the host\\x27s template?')"));
	}
}
