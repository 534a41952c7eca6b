package com.hp.amgr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

// A template file is in UTF-8, as its header says, whatever the charset of the platform.
public class TemplateFileTest {

	@Test
	public void nonAsciiIsWrittenInUtf8() throws Exception {
		File file = File.createTempFile("tft", TemplateFile.SUFFIX);
		// The writer runs in a JVM of its own whose platform charset is ISO-8859-1, so a write
		// that fell back to the platform charset would give a byte for ü that is not its UTF-8
		// form, and the check below would fail.
		java.lang.Process writer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dfile.encoding=ISO-8859-1",
			"-cp", System.getProperty("java.class.path"), TemplateFileTest.class.getName(), file.getPath()).inheritIO().start();
		assertEquals(0, writer.waitFor());
		// Read back as UTF-8: the ü only matches if it was written as its two UTF-8 bytes.
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("ostype=\"Lin\u00fcx\""));
		file.delete();
	}

	// writes a template of an OS whose name is not ASCII into the file args[0]
	public static void main(String[] args) throws Exception {
		Platform platform = new Platform();
		platform.ostype = "Lin\u00fcx";
		Template t = new Template();
		t.setName("tft");
		t.setPlatform(platform);
		// args[0] is the temporary file the test made, so the test reads what this JVM wrote.
		TemplateFile tf = new TemplateFile(args[0]);
		tf.templates.put(t.getUkey(), t);
		tf.write();
	}
}
