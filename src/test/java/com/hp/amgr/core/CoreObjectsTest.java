package com.hp.amgr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.amgr.util.Ukey;

import java.lang.reflect.Proxy;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Rules of core objects that no report or screen reaches on plain input. The
// objects register with a data model that takes them and answers nothing.
public class CoreObjectsTest {

	static DataInterfaceThick saved;

	@BeforeClass
	public static void noData() {
		saved = Data.data;
		// Every method returns null, so only calls that return objects or void work; a primitive
		// return would throw on unboxing.
		Data.data = (DataInterfaceThick) Proxy.newProxyInstance(DataInterfaceThick.class.getClassLoader(),
			new Class<?>[] { DataInterfaceThick.class }, (proxy, method, args) -> null);
	}

	@AfterClass
	public static void data() {
		// Restored so later tests in this JVM see the real data model.
		Data.data = saved;
	}

	// an application made by name and time, and an event without an eventable
	@Test
	public void withoutMatchableOrEventable() {
		Application a = new Application("coApp", 0L) {
			public void dump() {
			}
			public Ukey getUkey() {
				return new Ukey("aa:coApp");
			}
			public boolean belongs(Ukey u) {
				return false;
			}
		};
		a.setVisible(true);
		assertTrue(a.isVisible());
		assertFalse(new Event() {}.matches(a));
	}

	@Test
	public void packageCountsTheHostItWasMadeOn() {
		Host h = new Host() {};
		h.setName("coHost");
		Package p = new Package("coPkg", "1.0", h);
		// Adding the host the package was made on again still counts as one host.
		p.addHost(h);
		assertEquals(1, p.getHostCount());
	}

	@Test
	public void intervalDurationAndHead() {
		RealInterval ri = new RealInterval();
		for (long t : new long[] { 1000, 3000 }) {
			ri.addTime(t);
			// Samples at 1000 and 3000 ms give a duration of 2000; a head of 5 holds both.
			ri.addMeasurement(Metric.Type.CpuPct, t / 100);
		}
		assertEquals(2000, ri.duration());
		RealInterval head = ri.getIntervalHead(Metric.Type.CpuPct, 5);
		assertEquals(2, head.size());
		assertEquals(2000, head.duration());
	}
}
