/*
 * Tests the MUN converter in two ways: in process through doMUNConversion and doMUNListConversion,
 * and through its main method in a child JVM started by runMain. Each test compares exact output
 * strings, so these expected texts are the contract the converter must keep. In that contract the
 * second part's names become [PC].[@MEMBER] followed by the last name, and a root member becomes
 * [*]. LINE is the first part shared by most sample MUNs.
 */
package com.lanvezo.V4toV5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

public class IntraBeringMunConversionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String LINE = "[national].[Line].[Line].[Line]";

	/** Starts mainClass in a child JVM on this test's class path; main may end with System.exit. */
	static String runMain(String mainClass, String... args) throws Exception {
		// The child uses the same java binary and class path as the test JVM, so it loads the same
		// classes, and the args follow the class name unchanged.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		// Stderr is merged into stdout, so the returned text holds both; the output is read to its
		// end before waitFor, which keeps the child from blocking on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A nonzero exit code fails the test, with the child's whole output as the message.
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	static String convert(String mun) throws Exception {
		return new IntraBeringMunConversion().doMUNConversion(mun);
	}

	@Test
	public void mainTestRunsBuiltInSample() throws Exception {
		String out = runMain("com.lanvezo.V4toV5.IntraBeringMunConversion", "test");
		assertTrue(out, out.contains("replacement=\"[national].[Date].[Date].[Quarter]->:[PC].[@MEMBER].[19930101-19930331]\""));
		assertTrue(out, out.contains("replacement=\"" + LINE + "->:[PC].[@MEMBER].[*]\""));
	}

	@Test
	public void mainConvertsFile() throws Exception {
		File in = tmp.newFile("in.xml");
		File out = new File(tmp.getRoot(), "out.xml");
		// The arrow is written as -&gt; so the file is valid XML; once the file is parsed, the
		// converter sees ->.
		Files.write(in.toPath(), ("<upgradeMembers><members><member>" + LINE
				+ "-&gt;:[PC].[Line (Root)]</member></members></upgradeMembers>").getBytes(StandardCharsets.UTF_8));
		runMain("com.lanvezo.V4toV5.IntraBeringMunConversion", in.getPath(), out.getPath());
		String xml = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("replacement=\"" + LINE + "->:[PC].[@MEMBER].[*]\""));
	}

	@Test
	public void mainConvertsOneMun() throws Exception {
		String out = runMain("com.lanvezo.V4toV5.IntraBeringMunConversion", LINE + "->:[PC].[A].[B]");
		assertTrue(out, out.contains("Output: " + LINE + "->:[PC].[@MEMBER].[B]"));
	}

	@Test
	public void callsConvertListAndSingleMun() throws Exception {
		String xml = new IntraBeringMunConversion().doMUNListConversion("<upgradeMembers><members><member>"
				+ LINE + "->:[PC].[A].[B]</member></members></upgradeMembers>");
		assertTrue(xml, xml.contains("mun=\"" + LINE + "->:[PC].[A].[B]\" replacement=\"" + LINE + "->:[PC].[@MEMBER].[B]\""));
		assertEquals(LINE + "->:[PC].[@MEMBER].[B]", convert(LINE + "->:[PC].[A].[B]"));
	}

	@Test
	public void separatorForms() throws Exception {
		// Spaces around the separator, a space inside it, and its escaped form all normalise to
		// "->:" in the result.
		for (String sep : new String[] { "->:", " ->:", "->: ", "-> :", "-&gt;:" }) {
			assertEquals(sep, LINE + "->:[PC].[@MEMBER].[B]", convert(LINE + sep + "[PC].[A].[B]"));
		}
		// With no colon, a character between the arrow and the colon, or another operator, the MUN
		// comes back exactly as given.
		for (String sep : new String[] { "->", "->x:", "+" }) {
			assertEquals(sep, LINE + sep + "[PC].[A].[B]", convert(LINE + sep + "[PC].[A].[B]"));
		}
	}

	@Test
	public void rootMembers() throws Exception {
		String star = LINE + "->:[PC].[@MEMBER].[*]";
		// An empty name, "*", or "(Root)" as the only name after [PC] becomes [@MEMBER].[*], and a
		// MUN already in that form is returned unchanged.
		assertEquals(star, convert(LINE + "->:[PC].[Line (Root)]"));
		assertEquals(star, convert(LINE + "->:[PC].[]"));
		assertEquals(star, convert(LINE + "->:[PC].[*]"));
		assertEquals(star, convert(star));
		// a root member after another second part stays as it is
		assertEquals(LINE + "->:[PC].[@MEMBER].[X (Root)]", convert(LINE + "->:[PC].[A].[X (Root)]"));
	}

	@Test
	public void unconvertibleMunsStayUnchanged() throws Exception {
		// The input is returned as given when a bracket is unclosed, the second part does not
		// start with [PC], the first part has only two names, or [PC] has no name after it.
		for (String mun : new String[] { LINE + "->:[PC].[A", LINE + "->:[XX].[A]", "[a].[b]->:[PC].[A]", LINE + "->:[PC]" }) {
			assertEquals(mun, mun, convert(mun));
		}
	}

	@Test
	public void blankMemberAndWrongRootTag() {
		String xml = new IntraBeringMunConversion().doMUNListConversion(
				"<upgradeMembers><members><member> </member></members></upgradeMembers>");
		// A member holding only whitespace produces no member element, so members stays empty.
		assertTrue(xml, xml.contains("<members/>"));
		xml = new IntraBeringMunConversion().doMUNListConversion("<other><member>" + LINE + "->:[PC].[A]</member></other>");
		// A wrong root tag comes back as an Exception element in the returned XML rather than as a
		// thrown exception, and no member is written.
		assertTrue(xml, xml.contains("<Exception>Input error for converting a list of MUNs: The input root tag name must be 'upgradeMembers'</Exception>"));
		assertFalse(xml, xml.contains("<member"));
	}
}
