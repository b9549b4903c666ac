/*
 * Tests the query-set upgrade in two ways: through doConversionV5 on a parsed DOM, and through
 * main, which reads one file and writes another. QUERY_SET holds a measure M1 and a total over
 * "set [M1]". The upgrade is expected to rewrite that total to use "detail" and to give the
 * total's valueSet a solveOrder of 1.
 */
package com.lanvezo.V4toV5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IntraBeringUpgradeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String QUERY_SET = "<querySet><queries><query name=\"Q1\"><selection>"
			+ "<dataItem name=\"M1\"><expression>[Sales].[Revenue]</expression></dataItem>"
			+ "<dataItem name=\"T\"><expression>total( currentMeasure within set [M1] )</expression></dataItem>"
			+ "</selection></query></queries><queryResultDefinitions><queryResultDefinition refQuery=\"Q1\"><edgeGroups>"
			+ "<edgeGroup><valueSets><valueSet refDataItem=\"M1\"/></valueSets></edgeGroup>"
			+ "<edgeGroup><valueSets><valueSet refDataItem=\"T\"/></valueSets></edgeGroup>"
			+ "</edgeGroups></queryResultDefinition></queryResultDefinitions></querySet>";

	/**
	 * Spacing is part of the expected text: the space after "total(" is dropped and a trailing
	 * space is added, so any change in how tokens are rejoined breaks these asserts.
	 */
	static final String NEW_EXPRESSION = "<expression>total(currentMeasure within detail [M1] ) </expression>";

	private String runMain(String input, String... extra) throws Exception {
		File in = tmp.newFile();
		File out = new File(tmp.getRoot(), "out.xml");
		Files.write(in.toPath(), input.getBytes(StandardCharsets.UTF_8));
		// The input and output paths come first, and extra flags such as QC follow them.
		String[] args = new String[2 + extra.length];
		args[0] = in.getPath();
		args[1] = out.getPath();
		System.arraycopy(extra, 0, args, 2, extra.length);
		IntraBeringMunConversionTest.runMain("com.lanvezo.V4toV5.IntraBeringUpgrade", args);
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void mainUpgradesQuerySet() throws Exception {
		String xml = runMain("<report>" + QUERY_SET + "</report>");
		// Without QC, main wraps the upgraded querySet in a ret element.
		assertTrue(xml, xml.contains("<ret><querySet>"));
		assertTrue(xml, xml.contains(NEW_EXPRESSION));
		assertTrue(xml, xml.contains("<valueSet refDataItem=\"T\" solveOrder=\"1\"/>"));
	}

	@Test
	public void mainQcReturnsWholeReport() throws Exception {
		// With QC, the enclosing report is written back whole, and so is a bare querySet given as
		// the input.
		String xml = runMain("<report>" + QUERY_SET + "</report>", "QC");
		assertTrue(xml, xml.contains("<report><querySet>"));
		assertTrue(xml, xml.contains(NEW_EXPRESSION));
		xml = runMain(QUERY_SET, "QC");
		assertTrue(xml, xml.contains("<querySet><queries>"));
		assertTrue(xml, xml.contains(NEW_EXPRESSION));
	}

	private static Document convert(String querySet) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(querySet.getBytes(StandardCharsets.UTF_8)));
		return new IntraBeringUpgrade().doConversionV5(doc);
	}

	@Test
	public void doConversionV5() throws Exception {
		Document ret = convert(QUERY_SET);
		// Item 1 is the second expression in document order, the one holding the total; item 0
		// belongs to M1.
		Element total = (Element) ret.getElementsByTagName("expression").item(1);
		assertEquals("total(currentMeasure within detail [M1] ) ", total.getTextContent());
		Element valueSet = (Element) ret.getElementsByTagName("valueSet").item(1);
		assertEquals("1", valueSet.getAttribute("solveOrder"));
	}

	@Test
	public void onlyTheSetWordIsReplaced() throws Exception {
		// Renaming M1 to Asset puts "set" inside a name. Only the standalone word before "("
		// should change, which leaves [Asset] intact.
		Document ret = convert(QUERY_SET.replace("M1", "Asset").replace("set [Asset]", "set([Asset])"));
		Element total = (Element) ret.getElementsByTagName("expression").item(1);
		assertEquals("total(currentMeasure within detail([Asset]) ) ", total.getTextContent());
	}
}
