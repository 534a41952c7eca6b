/*
 * Starts the core once per test JVM as a child process. start() runs bin/setup on temporary data
 * and exec roots and points this JVM's Properties at them too, so Data.getData() reads the same
 * data. It then launches CoreLauncher with intervals of 1 and waits for port 9145 to answer.
 * data() calls start() first, so any caller may use it directly.
 */
package com.hp.amgr;

import com.hp.amgr.core.Data;
import com.hp.amgr.core.DataInterfaceThick;
import com.hp.amgr.core.Properties;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

/*
 * One core per test JVM, in a process of its own, on temporary data and exec roots.
 */
public class CoreFixture {
	public static File dataroot, execroot;
	/**
	 * Non-null once launched; start() is synchronized, so concurrent callers launch a single core.
	 */
	static Process core = null;

	public static synchronized void start() throws Exception {
		if (core != null)
			return;
		dataroot = Files.createTempDirectory("amgr-data").toFile();
		execroot = Files.createTempDirectory("amgr-exec").toFile();
		new File(execroot, "templates").mkdirs();
		new File(dataroot, "templates/local").mkdirs();
		if (new ProcessBuilder("bash", "bin/setup", dataroot.getPath()).inheritIO().start().waitFor() != 0)
			throw new IllegalStateException("bin/setup failed");
		Properties p = Properties.getProperties();
		p.setProperty("dataroot", dataroot.getPath());
		p.setProperty("execroot", execroot.getPath());
		// a core of someone else on the port: wait for it to go
		for (int i = 0; i < 300 && listening(); i++)
			Thread.sleep(1000);
		// the HP SIM stand-in's directory, absent unless a test makes it
		System.setProperty("mx.standin.dir", dataroot + "/mx");
		core = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dmx.standin.dir=" + dataroot + "/mx", "-cp", System.getProperty("java.class.path"), CoreLauncher.class.getName(),
				dataroot.getPath(), execroot.getPath(), "workloadloc=" + dataroot + "/workloads/",
				"stater.interval=1", "templatereader.interval=1", "eventspruner.interval=1",
				"gcer.interval=1", "sim.interval=1", "events.globalmaxevents=100000")
			.redirectErrorStream(true).redirectOutput(new File(dataroot, "core.out")).start();
		// The child process is destroyed when this JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(core::destroy));
		// Up to 60 s; if the core exits meanwhile, its output is in core.out, and if it is still
		// not listening after that, start() returns anyway.
		for (int i = 0; i < 600 && !listening(); i++) {
			if (!core.isAlive())
				throw new IllegalStateException("core ended, see " + dataroot + "/core.out");
			Thread.sleep(100);
		}
	}

	static boolean listening() {
		// A successful connect means some process listens on 9145.
		try (Socket s = new Socket("127.0.0.1", 9145)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static DataInterfaceThick data() throws Exception {
		start();
		return Data.getData();
	}
}
