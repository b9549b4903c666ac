/*
 * Rewrites MUN strings of the form model part, an arrow-colon separator, then a physical part that
 * starts with [PC]: the model part is kept, and the physical part becomes [PC].[@MEMBER] followed
 * by its last member, or '*' for a root member. For a list, an XML request with root
 * upgradeMembers is parsed into m_doc. doMUNConversionFromList then builds an upgradeResponse
 * document in m_retDoc with one member element per nonblank input, and convertToString serializes
 * it. Single strings go through doMUNConversion, which shares convertSingleMun and ConstructNewMun
 * with the list path. List errors become Exception elements in the response instead of being
 * thrown.
 */
package com.lanvezo.V4toV5;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class IntraBeringMunConversion {

	/**
	 * Tag, attribute and separator texts; "-&gt;" is the escaped spelling of "->", and
	 * IsTwoNamePartsMun accepts either one.
	 */
	public static String _upgradeResponse	= "upgradeResponse";
	public static String _mun 				= "mun";
	public static String _replacement 		= "replacement";
	public static String _member 			= "member";
	public static String _members 			= "members";
	public static String _atMEMBER 			= "@MEMBER";
	public static String _PC 				= "PC";
	public static String _UTF8 				= "UTF8";
	public static String _arrowGT 			= "-&gt;";
	public static String _arrow 			= "->";
	public static String _munSym 			= "->:";
	public static String _leftBracket 		= "(";
	public static String _rightBracket 		= ")";
	public static String _Root 				= "Root";
	public static String _aster 			= "*";

	/**
	 * Sample request run by the "test" command-line argument; it mixes separator spacings such as
	 * "-> :" and "-&gt; :" and physical parts such as [PC].[] and [PC].[*].
	 */
	public String _sUpgradeMunsReq =
	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
	"<upgradeMembers>" +
	"<members><member>[national].[Date].[Date].[Quarter]-&gt;:[PC].[Date (Root)].[19930101-19931231].[19930101-19930331]</member>" +
	"<member>[national].[Date].[Date].[Quarter] ->:[PC].[Date (Root)].[19930101-19931231].[19930401-19930630]</member>" +
	"<member>[national].[Line].[Line].[Line]-&gt;:[PC].[Line (Root)]</member>" +
	"<member>[national].[Line].[Line].[Line]-&gt;:[PC].[]</member>" +
	"<member>[national].[Line].[Line].[Line]-&gt;:[PC].[*]</member>" +

	"<member>[national].[Date].[Date].[Quarter]-&gt;:[PC].[Date (Root)].[19930101-19931231].[19930101-19930331]</member>" +
	"<member>[national].[Date].[Date].[Quarter] -&gt;: [PC].[Date (Root)].[19930101-19931231].[19930401-19930630]</member>" +
	"<member>[national].[Date].[Date].[Quarter]-&gt; :[PC].[Date (Root)].[19930101-19931231].[19930701-19930930]</member>" +

	"</members>" +
	"</upgradeMembers>";

	/**
	 * Response document; null means it is not built yet, and m_retRootElem, its upgradeResponse
	 * root, is always set together with it.
	 */
	private Document m_retDoc = null; 
	private Document m_doc = null;  
	private Element m_retRootElem = null;

	/**
	 * A physical part needs at least PC plus one more name part.
	 */
	private static final int minimum_num_of_parts3 = 2;

	/**
	 * Always returns serialized XML. If parsing throws, errMsg stays null, so only the exception's
	 * message is added as an Exception element.
	 */
	public String doMUNListConversion(String munList)
	{
		String errMsg = null;
		m_retDoc = null; // each call answers with a new response
		try {
			ByteArrayInputStream theInputStream = new ByteArrayInputStream(munList.getBytes(_UTF8));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// no external entities from the input
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder parser = factory.newDocumentBuilder();
			m_doc = parser.parse(theInputStream);
			errMsg = doMUNConversionFromList();
		}
		catch (Exception e) {
			createErrorMessage(e.getMessage());
		}
		if (errMsg != null) {
			createErrorMessage(errMsg);
		}
		return convertToString();
	}

	/**
	 * Returns the input unchanged when it cannot be converted; any failure is rethrown as a plain
	 * Exception that carries only the original message.
	 */
	public String doMUNConversion(String inputMun) throws Exception
	{
		String newMunStr = null;
		try {
			V4toV5QuerySet v4V5object = new V4toV5QuerySet();
			newMunStr = convertSingleMun(inputMun, v4V5object);
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}

		if (newMunStr != null) {
			return newMunStr;
		}

		return inputMun;
	}
	/**
	 * Serializes m_retDoc as UTF-8 text and returns a fixed placeholder element on IOException.
	 */
	protected String convertToString()
	{
		try {
			OutputFormat format = new OutputFormat(m_retDoc);
			ByteArrayOutputStream theOut = new ByteArrayOutputStream(); 
			XMLSerializer output = new XMLSerializer(theOut, format);

			output.serialize(m_retDoc);
			return theOut.toString(_UTF8);
		}
		catch (IOException e) {
			return "<Exception>empty</Exception>";
		}
	}    

	/**
	 * Builds the response document when there is none yet; doMUNListConversion clears it before
	 * each call. Returns an error text instead of throwing.
	 */
	private String doMUNConversionFromList()
	{
		String errors = null;
		if (m_retDoc == null) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				m_retDoc = builder.newDocument();
				m_retRootElem = m_retDoc.createElement(_upgradeResponse);
				m_retDoc.appendChild(m_retRootElem);
			}
			catch (Exception e) {
				return "Error in creating return instance: " + e.getMessage(); 
			}
		}

		// The root tag is checked after the response root exists, so a wrong root gives an
		// upgradeResponse that holds only the Exception element and no members element.
		Element inputRootElem = m_doc.getDocumentElement();
		String rootTagName = inputRootElem.getTagName();
		if (rootTagName.compareTo("upgradeMembers") != 0) {
			errors = "Input error for converting a list of MUNs";
			errors +=  ": The input root tag name must be 'upgradeMembers'";
			return errors;
		}
		NodeList memberList = inputRootElem.getElementsByTagName(_member);
		Element theMembers = m_retDoc.createElement(_members);
		m_retRootElem.appendChild(theMembers);

		// One V4toV5QuerySet instance serves every member in the loop.
		V4toV5QuerySet v4V5object = new V4toV5QuerySet();

		for (int i = 0; i < memberList.getLength(); i++) {

			Element aMemberElem = (Element)memberList.item(i);
			StringBuffer munStrBuff = new StringBuffer();
			v4V5object.getTheText(aMemberElem, munStrBuff);
			String munStr = munStrBuff.toString();

			// Blank members get no output element, so the response can hold fewer members than the
			// request.
			if (munStr.trim().length() == 0) {
				continue;
			}

			Element aMember = m_retDoc.createElement(_member);
			aMember.setAttribute(_mun, munStr);
			// Members that cannot be converted keep their own text as the replacement.
			aMember.setAttribute(_replacement, munStr); // by default

			theMembers.appendChild(aMember);

			String newMunStr = convertSingleMun(munStr, v4V5object);
			if (newMunStr != null) {
				aMember.setAttribute(_replacement, newMunStr);
			}
		}
		return null;
	}

	/**
	 * Yields null unless parseExpression succeeds and gives exactly three tokens, which
	 * ConstructNewMun reads as model part, separator and physical part.
	 */
	private String convertSingleMun(String munStr, V4toV5QuerySet v4V5object)
	{
		Vector token = new Vector<>();
		Vector objPos = new Vector<>();
		if ( false == v4V5object.parseExpression(munStr, token, objPos) ) {
			return null;
		}
		if ( token.size() != 3 ) {
			return null;
		}
		return ConstructNewMun(token, v4V5object);
	}

	private String ConstructNewMun(Vector token, V4toV5QuerySet v4V5object)
	{
		String munSymStr = token.get(1).toString();
		if ( IsTwoNamePartsMun(munSymStr) ) {
			Vector nameParts1 = new Vector<>();
			StringBuffer modelPart = (StringBuffer)token.get(0);
			if ( false == v4V5object.getNameParts(modelPart, nameParts1) ) {
				return null;
			}
			// The model part's parts are only counted (3 or 4); the model text itself is copied as
			// it stands.
			if ( nameParts1.size() != 3 && nameParts1.size() != 4 ) {
				return null;
			}
			String newMunStr = modelPart.toString(); // keep model intact
			newMunStr += _munSym;
			StringBuffer physicalPart = (StringBuffer)token.get(2);
			Vector nameParts3 = new Vector<>();
			if ( false == v4V5object.getNameParts(physicalPart, nameParts3) ) {
				return null;
			}
			newMunStr += "[";
			String pcStr = (String)nameParts3.get(0);
			if (pcStr.compareTo(_PC) != 0 || nameParts3.size() < minimum_num_of_parts3) { // must be  ... :[PC].[XXX] or longer
				return null;
			}
			int size = nameParts3.size();
			// Only iterations 0 and 1 run: index 0 writes "PC]", and index 1 writes "@MEMBER]" and
			// then the closing member before the break.
			for ( int iii = 0; iii < size; iii++ ) {
				String nameStr = (String)nameParts3.get(iii);
				boolean last = false;
				if ( iii == 1 ) {
					nameStr = _atMEMBER; // the 2nd part is always replaced
					last = true;
				}
				if ( iii > 0 ) { // not first
					newMunStr += ".[";
				}
				newMunStr += nameStr;
				newMunStr += "]";
				if ( !last ) {
					continue;
				}
				// append the last member, or '*' for a root member
				newMunStr += ".[";
				String lastMemberStr = (String)nameParts3.get(size - 1);
				String secndPartStr = (String)nameParts3.get(1);
				// Example: the parts PC, Line (Root) give size 2 and a root last member, so the
				// output ends in ".[@MEMBER].[*]". PC, @MEMBER, * also gives '*'. Every other case
				// copies the last part.
				if ( ( size == 2 || (size == 3 && secndPartStr.compareTo(_atMEMBER) == 0) ) && 
						IsRootMember( lastMemberStr ) ) {
					newMunStr += _aster; 
				}
				else {					
					newMunStr += lastMemberStr;
				}
				newMunStr += "]";
				break;
			}
			return newMunStr;
		}
		else {
			return null;
		}
	}

	/**
	 * Root means blank, "*", or text ending in ')' whose bracketed text trims to Root. For
	 * example, in "Line (Root)" the first '(' is at index 5 and the first ')' at index 10, so
	 * substring gives "Root".
	 */
	private boolean IsRootMember(String lastMemberStr)
	{
		String inputStr = lastMemberStr.trim();
		if (inputStr.length() == 0) {
			return true;
		}
		if (inputStr.compareTo(_aster) == 0) { // '*'
			return true;
		}
		if ( ! inputStr.endsWith(_rightBracket) ) { // ')'
			return false;
		}
		int indexLeft = inputStr.indexOf(_leftBracket); // '('
		if ( indexLeft == -1) {
			return false;
		}
		int indexRight = inputStr.indexOf(_rightBracket);
		String rootStr = inputStr.substring(indexLeft + 1, indexRight);
		if ( rootStr.trim().compareTo(_Root) == 0 ) {
			return true;
		}
		return false;
	}

	/**
	 * Accepts the separator token when it starts with "->" or "-&gt;" and the text before its
	 * first ':' trims to exactly one of them. "-> :" passes; "->x:" does not.
	 */
	private boolean IsTwoNamePartsMun(String munStr)
	{
		// Example: "-> :" trims to "-> :"; the text before ':' is "-> ", which trims to "->", so
		// it passes. "->x:" leaves "->x" and fails.
		String munSymStr = munStr.trim();
		if ( !munSymStr.startsWith(_arrow) && !munSymStr.startsWith(_arrowGT) ) {
			return false;
		}
		int index = munSymStr.indexOf(":");
		if ( index == -1 ) {
			return false;
		}
		String arrowStr = munSymStr.substring(0, index);
		if ( (arrowStr.trim().compareTo(_arrow) == 0) || (arrowStr.trim().compareTo(_arrowGT) == 0) ) {
			return true;
		}
		return false;
	}

	/**
	 * Two arguments read a request file and write a response file. One argument is either "test",
	 * which runs the built-in sample, or a single MUN to convert. On an exception a message is
	 * printed and the process exits with status 1.
	 */
	public static void main(String args[])
	{
		IntraBeringMunConversion theConverter = new IntraBeringMunConversion();
		try {
			if (args.length >= 2) {
				String thefileName = args[0];
				FileInputStream theFilestr = new FileInputStream(thefileName);
				theConverter.setInputDoc(theFilestr);
				theFilestr.close();
				// setInputDoc must fill m_doc first. On a fresh object m_retDoc is null, so the
				// response document is built here.
				String outSrc = theConverter.doMUNConversionFromList();

				String theOutfileName = args[1];
				FileOutputStream outs = new FileOutputStream(theOutfileName);

				// An error is added only after the output file has been opened, so the file is
				// written whether or not the conversion failed.
				if (outSrc != null) {
					theConverter.createErrorMessage(outSrc);
				}
				// The response is written through IntraBeringUpgrade.domDocToString, not through
				// convertToString.
				String retMUNS = IntraBeringUpgrade.domDocToString(theConverter.getRetDoc(), true);
				outs.write(retMUNS.getBytes(_UTF8));
				outs.close();
			}
			else if (args.length == 1) {
				String inputMun = args[0];
				if (inputMun.compareToIgnoreCase("test") == 0) {
					System.out.println("Input : \n" + theConverter._sUpgradeMunsReq);
					String test = theConverter.doMUNListConversion(theConverter._sUpgradeMunsReq);
					System.out.println("Output: \n" + test);
					System.exit(0);
				}
				else {
					String testSingleMun = theConverter.doMUNConversion(inputMun);
					System.out.println("Input : "  + inputMun);
					System.out.println("Output: " + testSingleMun);
				}
			}
			else {
				System.out.println("Input is incorrect");
			}
		}
		catch (Exception e) {
			System.out.println("I got <Exception>" + e.getMessage() + "</Exception>");
			System.exit(1);
		}
	}

	private  Document getRetDoc() {
		return m_retDoc;
	}

	/**
	 * If parsing fails, a message is printed and the process exits with status 1, so callers never
	 * see an unparsed m_doc here.
	 */
	private void setInputDoc(FileInputStream theFilestr)
	{
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// no external entities from the input
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder parser = factory.newDocumentBuilder();
			m_doc = parser.parse(theFilestr);
		}
		catch (Exception e) {
			System.out.println("I got <Exception>" + e.getMessage() + "</Exception>");
			System.exit(1);	
		}
	}

	/**
	 * Appends an Exception element holding errorMsg under the response root. If no response exists
	 * yet, a bare upgradeResponse is built first. If building it fails, the message is dropped.
	 */
	private void createErrorMessage(String errorMsg)
	{
		if (m_retDoc == null) {
			// the input failed before the response document was built
			try {
				m_retDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				m_retRootElem = m_retDoc.createElement(_upgradeResponse);
				m_retDoc.appendChild(m_retRootElem);
			}
			catch (Exception e) {
				return;
			}
		}
		Element errorElem = m_retDoc.createElement("Exception");
		Text theExpString = m_retDoc.createTextNode(errorMsg);
		errorElem.appendChild(theExpString);
		m_retRootElem.appendChild(errorElem);
	}   

}
