/*
 * Helpers for agent tests: agent() opens a StandInAgent on the core's TLS agent port, starting the
 * core first through CoreFixture.data(), and report(), proc() and pkg() build what it sends;
 * await() polls until a condition holds.
 */
package com.hp.amgr;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.Report;
import standin.StandInAgent;

// Stand-in agents connected to the test core, and the reports they send.
public class AgentFixture {

	public static StandInAgent agent(String host) throws Exception {
		// Each agent gets its own temporary directory and trusts the cms_cert.pem that bin/setup
		// wrote.
		StandInAgent agent = new StandInAgent(host, Files.createTempDirectory("agent").toFile(), "localhost",
			Integer.parseInt(CoreFixture.data().getProperty("core.agent.port.ssl")), new File(CoreFixture.dataroot, "ssl/cms_cert.pem"));
		agent.open();
		return agent;
	}

	public static Report report(String host, long seqno, Report.Proc... procs) {
		Report r = new Report();
		r.host = host;
		// The address field is the host name, so tests name their hosts by IP address.
		r.ip = host;
		r.seqno = seqno;
		r.procs.addAll(Arrays.asList(procs));
		return r;
	}

	public static Report.Proc proc(int pid, String path) {
		Report.Proc p = new Report.Proc();
		p.pid = pid;
		p.path = path;
		p.user = "test";
		p.start = System.currentTimeMillis();
		return p;
	}

	public static Report.Pkg pkg(String name) {
		Report.Pkg k = new Report.Pkg();
		k.name = name;
		k.version = "1.0";
		k.installTime = System.currentTimeMillis();
		return k;
	}

	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// At most 600 polls 100 ms apart, about 60 s; one last check then decides the assertion.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(what, condition.getAsBoolean());
	}
}
