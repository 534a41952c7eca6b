/*
 * Exercises the core data server through the one data model that CoreFixture provides, which every
 * test here shares. User templates go through add, update and delete, and each step is checked
 * both in the model and in the template's file on disk. A system template is written into the
 * execroot templates folder and found by polling. Package rules must survive an encode and decode
 * round trip. Tests that change a shared property or event severity set it back in a finally
 * block, so later tests see the usual settings.
 */
package com.hp.amgr.core;

import com.hp.amgr.CoreFixture;
import com.hp.amgr.core.template.Path;
import com.hp.amgr.util.Ukey;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataServerTest {
	/**
	 * Shared by every test in the class. Entity names that start with "dst" keep this class's
	 * templates, hosts and platforms apart from other tests using the same model.
	 */
	static DataInterfaceThick data;

	@BeforeClass
	public static void core() throws Exception {
		data = CoreFixture.data();
	}

	// as OneTemplScreen builds a new template
	static Template template(String name) {
		Template t = new Template();
		t.setName(name);
		t.editVersion("1");
		t.setPlatform("", "", "");
		// The pattern matches process paths that end in "/" plus the name, for example
		// "/usr/bin/dstUser".
		t.setPatterns(new Path("/" + name + "$"));
		t.updateUkey();
		return t;
	}

	@Test
	public void userTemplateIsAddedUpdatedAndDeleted() throws Exception {
		Template t = template("dstUser");
		// The file name is worked out from the template before the add, so the test can check that
		// the add writes this file and the delete removes it.
		File file = new File(new TemplateFile(t).getName());
		data.addUserTemplate(t);
		assertTrue(Arrays.asList(data.getTemplateKeys()).contains(t.getUkey()));
		assertTrue(file.exists());
		// The model's own copy replaces the local one, so the update and the title check both go
		// through what the model holds.
		t = data.getTemplate(t.getUkey());
		t.setTitle("Updated title");
		data.updateUserTemplate(t);
		assertEquals("Updated title", data.getTemplate(t.getUkey()).getTitle());
		// The new title must also reach the file on disk, not only the copy held in memory.
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("Updated title"));
		data.deleteUserTemplate(t);
		assertFalse(data.isTemplateExist(t.getUkey()));
		assertFalse(file.exists());
		// its events stay (the events screen shows them: UiTest)
		assertTrue(data.getEventerEventKeys(t.getUkey()).length > 0);
	}

	// a folder that can't take the template's file: the add fails
	@Test(expected = AmExceptionDuplicateEntity.class)
	public void addOfUnwritableTemplateFails() throws Exception {
		Template t = template("dstUnwritable");
		File file = new File(new TemplateFile(t).getName());
		// A symbolic link in the template's place points into a folder named "gone" under
		// dataroot, so the add cannot write the file and throws the expected exception.
		Files.createSymbolicLink(file.toPath(), new File(CoreFixture.dataroot, "gone/dstUnwritable.atd").toPath());
		try {
			data.addUserTemplate(t);
		} finally {
			// The link is removed whether or not the add throws, so the next run can create it
			// again.
			Files.delete(file.toPath());
		}
	}

	@Test(expected = AmExceptionDuplicateEntity.class)
	public void secondAddOfSameKeyFails() throws Exception {
		data.addUserTemplate(template("dstDup"));
		// The same name and version give the same key, so this second add throws. The first
		// template stays in the shared model.
		data.addUserTemplate(template("dstDup"));
	}

	@Test
	public void systemTemplateFileIsRead() throws Exception {
		Files.write(new File(CoreFixture.execroot, "templates/dstsys.atd").toPath(), ("<applications><application>"
				+ "<name>dstSys</name><version>2.2</version><path>/dstsys$</path></application></applications>").getBytes());
		Ukey key = new Ukey("te:dstSys", "2.2");
		// The core reads the new file in the background. The loop polls up to 100 times, 100 ms
		// apart (about 10 seconds), and if the key never appears the assertion below fails.
		for (int i = 0; i < 100 && !data.isTemplateExist(key); i++)
			Thread.sleep(100);
		// A template read from execroot counts as a system template, unlike one added through
		// addUserTemplate.
		assertTrue(data.getTemplate(key).isSystem());
	}

	// the rules taught to agents (defineMatchablePackage) read back as written
	@Test
	public void packageRulesDecodeAsEncoded() throws Exception {
		PackageRules pr = new PackageRules("dstPkg");
		pr.setVersion("1.0");
		pr.setPlatform(data.findaddPlatform("dstPkgOs", "1", "ia64"));
		pr.addFile("/usr/bin/dstpkg");
		pr.addChild(new PackageRules("dstPkgNoVersion"));
		// A round trip through encode and decode must keep both the key and every rule that
		// deepCompare checks.
		PackageRules back = PackageRules.decode(pr.encode());
		assertEquals(pr.getUkey(), back.getUkey());
		assertTrue(pr.deepCompare(back));
		// A package with no version must also keep its key through the round trip.
		assertEquals(new PackageRules("dstPkgNoVersion").getUkey(), PackageRules.decode(new PackageRules("dstPkgNoVersion").encode()).getUkey());
	}

	// a host that reported no memory uses none
	@Test
	public void unreportedMemoryIsNotInUse() throws Exception {
		Host h = data.findaddHost("dstNoMem", Host.AgentSource.MANUAL);
		// A MANUAL host with no reports must show exactly 0.0 memory use (the delta is 0).
		assertEquals(0.0, h.getRealMemPct(), 0.0);
		assertEquals(0.0, h.getVirtMemPct(), 0.0);
	}

	@Test
	public void pruneEventsKeepsGlobalMaxEvents() throws Exception {
		// Saved so that the finally block can restore the shared limit.
		String max = data.getProperty("events.globalmaxevents");
		// Each new platform raises an event, so at least three exist before pruning down to the
		// limit of 2.
		for (int i = 0; i < 3; i++)
			data.findaddPlatform("dstPrune" + i, "1", "ia64");
		data.setPropertyString("events.globalmaxevents", "2");
		try {
			data.pruneEvents();
			assertEquals(2, data.getEventKeys().length);
		} finally {
			data.setPropertyString("events.globalmaxevents", max);
		}
	}

	@Test
	public void severitySetIsSeverityOfNextEvent() throws Exception {
		// The severity is set before the platform is made, so the PLATFORM_NEW event gets it when
		// it is created.
		data.setSeverityString(EventType.Type.PLATFORM_NEW, "Minor");
		try {
			data.findaddPlatform("dstSev", "1", "ia64");
			Event e = null;
			// Finds the event by its info text, which is name, version and architecture joined by
			// commas. If more than one matches, the last one is kept.
			for (Ukey k : data.getEventKeys())
				if ("dstSev,1,ia64".equals(data.getEvent(k).getInfo()))
					e = data.getEvent(k);
			assertEquals(EventType.Severity.MINOR, e.getSeverity());
		} finally {
			// Set back to "Normal" so later tests get events at the usual severity.
			data.setSeverityString(EventType.Type.PLATFORM_NEW, "Normal");
		}
	}
}
