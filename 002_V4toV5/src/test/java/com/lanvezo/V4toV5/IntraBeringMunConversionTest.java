/*
 * Tests the MUN converter on date members, both in process and through main in a child JVM. The
 * expected strings set the rules: the second part's middle names give way to [@MEMBER], the last
 * name is kept, and a root member becomes [*]. A malformed MUN comes back unchanged. The built-in
 * sample run by "test" must include the 19930701-19930930 range.
 */
package com.lanvezo.V4toV5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Part 002's own IntraBeringMunConversion, which comes first on this module's class path. */
public class IntraBeringMunConversionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String DATE = "[national].[Date].[Date].[Quarter]";

	/** Starts main in a child JVM on this test's class path, since main may end with System.exit. */
	static String runMain(String... args) throws Exception {
		// The child uses the same java binary and class path as the test JVM. readAllBytes drains
		// the merged output before waitFor, and a nonzero exit fails the test with that output.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "com.lanvezo.V4toV5.IntraBeringMunConversion"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	static String convert(String mun) throws Exception {
		return new IntraBeringMunConversion().doMUNConversion(mun);
	}

	@Test
	public void mainTestRunsBuiltInSample() throws Exception {
		String out = runMain("test");
		assertTrue(out, out.contains("replacement=\"" + DATE + "->:[PC].[@MEMBER].[19930701-19930930]\""));
		assertTrue(out, out.contains("replacement=\"[national].[Line].[Line].[Line]->:[PC].[@MEMBER].[*]\""));
	}

	@Test
	public void mainConvertsFile() throws Exception {
		File in = tmp.newFile("in.xml");
		File out = new File(tmp.getRoot(), "out.xml");
		Files.write(in.toPath(), ("<upgradeMembers><members><member>" + DATE
				+ " -&gt;: [PC].[Date (Root)].[1993]</member></members></upgradeMembers>").getBytes(StandardCharsets.UTF_8));
		runMain(in.getPath(), out.getPath());
		String xml = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("replacement=\"" + DATE + "->:[PC].[@MEMBER].[1993]\""));
	}

	@Test
	public void mainConvertsOneMun() throws Exception {
		String out = runMain(DATE + "->:[PC].[Date (Root)]");
		assertTrue(out, out.contains("Output: " + DATE + "->:[PC].[@MEMBER].[*]"));
	}

	@Test
	public void callsConvertListAndSingleMun() throws Exception {
		String xml = new IntraBeringMunConversion().doMUNListConversion("<upgradeMembers><members><member>"
				+ DATE + "->:[PC].[]</member></members></upgradeMembers>");
		assertTrue(xml, xml.contains("replacement=\"" + DATE + "->:[PC].[@MEMBER].[*]\""));
		// "-> :" is accepted as the separator, and of [Y].[Q1] only the last name survives.
		assertEquals(DATE + "->:[PC].[@MEMBER].[Q1]", convert(DATE + "-> :[PC].[Y].[Q1]"));
	}

	@Test
	public void separatorsAndRootMembers() throws Exception {
		// Spaces inside "( Root )" still mark a root member, but "(Root)" after other text, as in
		// a(b)(Root), is kept as a name.
		assertEquals(DATE + "->:[PC].[@MEMBER].[*]", convert(DATE + "-&gt;:[PC].[@MEMBER].[ ( Root ) ]"));
		assertEquals(DATE + "->:[PC].[@MEMBER].[a(b)(Root)]", convert(DATE + "->:[PC].[a(b)(Root)]"));
		// The MUN is returned as it was when the colon is missing, a character sits between the
		// arrow and the colon, a bracket is unclosed, or [PC] stands alone.
		for (String mun : new String[] { DATE + "->[PC].[A]", DATE + "->x:[PC].[A]", DATE + "->:[PC].[A", DATE + "->:[PC]" }) {
			assertEquals(mun, mun, convert(mun));
		}
	}

	@Test
	public void blankMemberAndWrongRootTag() {
		String xml = new IntraBeringMunConversion().doMUNListConversion(
				"<upgradeMembers><members><member/></members></upgradeMembers>");
		// An empty member element gives an empty members list.
		assertTrue(xml, xml.contains("<members/>"));
		xml = new IntraBeringMunConversion().doMUNListConversion("<members/>");
		// A root other than upgradeMembers yields an Exception element in the returned XML.
		assertTrue(xml, xml.contains("The input root tag name must be 'upgradeMembers'</Exception>"));
	}
}
