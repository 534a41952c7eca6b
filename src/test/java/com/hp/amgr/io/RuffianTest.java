/*
 * Writes two strings, the last one empty, with RuffianOutput and reads both back in order from its
 * text.
 */
package com.hp.amgr.io;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RuffianTest {

	@Test
	public void recordEndingInEmptyStringReadsBack() throws Exception {
		RuffianOutput out = new RuffianOutput();
		out.writeString("name");
		out.writeString("");
		RuffianInput in = new RuffianInput(out.toString());
		assertEquals("name", in.readString());
		assertEquals("", in.readString());
	}
}
