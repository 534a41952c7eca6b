/*
 * Sends calls to the test core over the UI link through ProxyChannel. A call whose argument has a
 * class the link refuses must fail, and the same channel must still answer a normal call
 * afterwards.
 */
package com.hp.amgr.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.caucho.hessian.client.HessianRuntimeException;
import com.hp.amgr.CoreFixture;
import com.hp.amgr.core.DataInterfaceThick;
import com.hp.amgr.core.DataInterfaceThin;

import java.lang.reflect.Method;
import java.math.BigInteger;

import org.junit.Test;

// The UI link on port 9145, to the test core
public class ProxyServerTest {

	@Test
	public void classOffTheLinkIsRefused() throws Throwable {
		CoreFixture.start();
		ProxyChannel channel = new ProxyChannel(DataInterfaceThick.class);
		Method getProperty = DataInterfaceThin.class.getMethod("getProperty", String.class);
		try {
			// A BigInteger where getProperty takes a String makes the core drop the connection,
			// which the client reports as HessianRuntimeException.
			channel.invoke(null, getProperty, new Object[] { BigInteger.ONE });
			fail("the core read a BigInteger");
		} catch (HessianRuntimeException e) {
			// the core dropped the connection
		}
		// The same channel still works and returns the dataroot property, which must equal the
		// fixture's path.
		assertEquals(CoreFixture.dataroot.getPath(), channel.invoke(null, getProperty, new Object[] { "dataroot" }));
	}
}
