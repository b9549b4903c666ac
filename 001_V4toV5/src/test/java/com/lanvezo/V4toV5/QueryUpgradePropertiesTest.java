/*
 * Checks that QueryUpgradeProperties reads queryupgrade.properties from a configuration folder
 * beside the bin folder named by v4tov5.bin.dir. Each getter returns its given default when the
 * key is absent or the file does not exist.
 */
package com.lanvezo.V4toV5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueryUpgradePropertiesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clearBinDir() {
		// The system property is global to the JVM, so clearing it keeps later tests from
		// resolving paths against this test's deleted temp folder.
		System.clearProperty("v4tov5.bin.dir");
	}

	@Test
	public void readsSettingsFromConfigurationFolder() throws Exception {
		File bin = tmp.newFolder("bin");
		File configuration = tmp.newFolder("configuration");
		System.setProperty("v4tov5.bin.dir", bin.getPath());

		// This instance is built before the file exists, so every getter must fall back to its
		// default.
		QueryUpgradeProperties none = new QueryUpgradeProperties();
		assertEquals("d", none.getString("name", "d"));
		assertEquals(7, none.getInteger("count", 7));
		assertTrue(none.getBoolean("enabled", true));

		Files.write(new File(configuration, "queryupgrade.properties").toPath(),
				"name=upgrade\ncount=42\nenabled=true\n".getBytes(StandardCharsets.UTF_8));
		// A fresh instance is built here so that it reads the file just written.
		QueryUpgradeProperties props = new QueryUpgradeProperties();
		assertEquals("upgrade", props.getString("name", "d"));
		assertEquals(42, props.getInteger("count", 7));
		assertTrue(props.getBoolean("enabled", false));
		assertEquals("d", props.getString("missing", "d"));
		assertFalse(props.getBoolean("missing", false));
	}
}
