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

/*******************************************************************************
** MODULE NAME	: IntraBeringMunConversion
**
** FILE NAME	: IntraBeringMunConversion.java
**
** DESCRIPTION  : This class does conversion for 
**				  (1) A List of MUNs in bering style
**				  (2) A Single MUN in V4 style
**
*******************************************************************************/

public class IntraBeringMunConversion 
{

	public	static	String			_upgradeResponse = "upgradeResponse";
	public	static	String			_mun			= "mun";
	public	static	String			_replacement	= "replacement";
	public	static	String			_member			= "member";
	public	static	String			_members		= "members";
	public	static	String			_atMEMBER		= "@MEMBER";
	public	static	String			_PC				= "PC";


	public	static	String			_UTF8			= "UTF8";
	public	static	String			_arrowGT		= "-&gt;";
	public	static	String			_arrow			= "->";
	public	static	String			_munSym			= "->:";
	public	static	String			_leftBracket	= "(";
	public	static	String			_rightBracket	= ")";
	public	static	String			_Root			= "Root";
	public	static	String			_aster			= "*";

	// test data used by main() with the "test" argument
	public			String			_sUpgradeMunsReq	= 
	"<?xml version=\"1.0\" encoding=\"UTF-8\"?><upgradeMembers><members><member>[national].[Date].[Date].[Quarter]-&gt;:[PC].[Date (Root)].[19930101-19931231].[19930101-19930331]</member><member>[national].[Date].[Date].[Quarter] ->:[PC].[Date (Root)].[19930101-19931231].[19930401-19930630]</member><member>[national].[Line].[Line].[Line]-&gt;:[PC].[Line (Root)]</member><member>[national].[Line].[Line].[Line]-&gt;:[PC].[]</member><member>[national].[Line].[Line].[Line]-&gt;:[PC].[*]</member><member>[national].[Date].[Date].[Quarter]-&gt;:[PC].[Date (Root)].[19930101-19931231].[19930101-19930331]</member><member>[national].[Date].[Date].[Quarter] -&gt;: [PC].[Date (Root)].[19930101-19931231].[19930401-19930630]</member><member>[national].[Date].[Date].[Quarter]-&gt; :[PC].[Date (Root)].[19930101-19931231].[19930701-19930930]</member></members></upgradeMembers>";

	private					Document		m_retDoc	= null;
	private					Document		m_doc		= null;
	private					Element			m_retRootElem = null;


	private	static					final 	int 				minimum_num_of_parts3  = 2;

	/*
	** This is the constructor
	*/							
	public IntraBeringMunConversion()
	{
	}



	/*
	** doMUNListConversion()
	** public interface for input mun string to do parsing and upgrade
	*/
	public String doMUNListConversion( String munList ) 
	{

		String errMsg = null;
		m_retDoc = null;	// each call answers with a new response

		try
		{
			ByteArrayInputStream	theInputStream = new ByteArrayInputStream(munList.getBytes(_UTF8));
			DocumentBuilderFactory	factory= DocumentBuilderFactory.newInstance();
			// External entities and external DTDs are switched off, so parsing reads nothing
			// beyond the given string.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder			parser=factory.newDocumentBuilder();	
			m_doc					=parser.parse(theInputStream);

			// A non-null return is an input error. A parse failure is reported through the catch
			// block instead, and then errMsg stays null.
			errMsg = doMUNConversionFromList();
		}
		catch( Exception e )
		{
			// Thrown before any response document exists, so createErrorMessage has to build one.
			createErrorMessage( e.getMessage() );
		}


		if ( errMsg != null )
		{
			createErrorMessage( errMsg );		// will create Exception tag
		}


		// A response is always returned. Errors appear as an Exception element, not as a thrown
		// exception.
		return convertToString();
		
	}


	/*
	** doMUNConversion()
	** For Single MUN input in V4 style. Usually more for testing purposes.
	** Input   inputMun 	Input MUN string.
	** returns the converted mun in String, or the input mun if it cannot be converted.
	*/
	public String doMUNConversion( String inputMun ) throws Exception
	{

		String newMunStr = null;

		try
		{

			V4toV5QuerySet v4V5object = new V4toV5QuerySet();

			newMunStr = convertSingleMun( inputMun, v4V5object );
			
		}
		catch( Exception e )
		{
			throw new Exception(e.getMessage());
		}

		// Null means the MUN did not match a convertible pattern, so the input is echoed back.
		if ( newMunStr != null )
		{
			return newMunStr;
		}


		// MUN unchanged if cannot convert
		return inputMun;
		
	}


	/*
	** convertToString()
	** serializes the return document to produce a return string of Xml format.
	*/
	protected String convertToString()
	{
		try
		{
			OutputFormat	format	= new OutputFormat(m_retDoc);

			ByteArrayOutputStream theOut = new ByteArrayOutputStream();
			XMLSerializer output = new XMLSerializer(theOut, format);
			output.serialize(m_retDoc);

			// Bytes are decoded with the same UTF8 name used to encode the input.
			return theOut.toString(_UTF8);
		}
		catch( IOException e)
		{
			// this exception means output serialization
			return "<Exception>empty</Exception>";
		}
	
	}





	/*
	** doMUNConversionFromList
	** Does the core work of parsing the input MUN
	*/
	private String doMUNConversionFromList()
	{

		// OK, get a document for retDoc if not so
		if ( m_retDoc == null )
		{
			try
			{
				// Create the return document
				DocumentBuilderFactory	factory= DocumentBuilderFactory.newInstance();
				DocumentBuilder builder=factory.newDocumentBuilder();	

				m_retDoc = builder.newDocument();	

				m_retRootElem = m_retDoc.createElement(_upgradeResponse);
				m_retDoc.appendChild(m_retRootElem);
			}
			catch( Exception e )
			{
				return "Error in creating return instance: " + e.getMessage();
			}
		}
		
		Element inputRootElem = m_doc.getDocumentElement();

		// (2) Make sure the root tag is form 'upgradeMembers'

		String rootTagName = inputRootElem.getTagName();
		if (rootTagName.compareTo("upgradeMembers") != 0 )
		{
			String errors = "Input error for converting a list of MUNs";
			errors += ": The input root tag name must be 'upgradeMembers'";
			return errors;
		}

		// (3) Get the input mun elements

		NodeList memberList = inputRootElem.getElementsByTagName( _member );


		// (4) Create the members tag
		Element theMembers = m_retDoc.createElement(_members);
		m_retRootElem.appendChild(theMembers);


		V4toV5QuerySet v4V5object = new V4toV5QuerySet();

		for( int i=0; i < memberList.getLength(); i++ )
		{
			Element aMemberElem = (Element)memberList.item(i);
			StringBuffer munStrBuff = new StringBuffer();
			v4V5object.getTheText( aMemberElem, munStrBuff );
			String munStr = munStrBuff.toString();
			
			// don't do empty mun
			if ( munStr.trim().length() == 0 )
			{
				continue;
			}

			// (5) Create the 'member' element in the (4) element
			Element aMember = m_retDoc.createElement(_member);

			// Replacement defaults to the input, so a MUN that cannot be converted is returned
			// unchanged rather than left out.
			aMember.setAttribute(_mun, munStr );
			// default, remain the same
			aMember.setAttribute(_replacement, munStr );
			theMembers.appendChild( aMember );

			// (6) Check if the mun is in a proper pattern

			// A null result means the pattern did not match. The default replacement set above is
			// kept.
			String newMunStr = convertSingleMun( munStr, v4V5object );

			// DONE with the work, IF newMunStr is not null, it's the converted MUN
			// (7) Create the '@replacement' attribute
			if ( newMunStr != null )
			{
				aMember.setAttribute(_replacement, newMunStr );
			}
			
		}

		return null;
	}



	/*
	** convertSingleMun()
	** Input    munStr	  MUN string
	**			v4V5object.parseExpression
	**			v4V5object.getNameParts
	** Does the parsing of md and pc parts and converting to V5 style of MUN
	**
	** Output   string mun or null
	*/
	private	String convertSingleMun( String munStr, 
									 V4toV5QuerySet v4V5object )
	{
		// The following Vectors are used to parse an MUN into 3 parts
		Vector	token = new Vector();
		Vector	objPos = new Vector();

		// not successful in parsing the expression
		if ( false == v4V5object.parseExpression( munStr, token, objPos ) )
		{
			return null;
		}


		// if correctly parsed, the token has 3 parts, the 2nd part is either -> or ->:
		// The 1st part is to be converted to the 1st part of the new MUN, 
		// The 2nd part can be converted to "->:" or stays there...
		// The 3rd is the pc part

		// The token must have exactly 3 parts
		if ( token.size() != 3 )
		{
			return null;
		}

		// Invoke the construction of the New MUN
		return ConstructNewMun( token, v4V5object );

	}




	/*
	** ConstructNewMun( Vector token,  V4toV5QuerySet v4V5object )
	** OK, ready to construct the Model part
	*/
	private	String	ConstructNewMun( Vector token, V4toV5QuerySet v4V5object )
	{

		// Part 1 sits between the model part and the PC part. Only an arrow with a colon after it,
		// as checked below, lets the MUN be rebuilt.
		String munSymStr = token.get(1).toString();

		// if the '->' or '->:' is not recognizable, do nothing this MUN
		if ( IsTwoNamePartsMun ( munSymStr ) == false )
		{
			return null;
		}

		// This is the code for modelparts
		Vector	nameParts1 = new Vector();
		StringBuffer modelPart = (StringBuffer)token.get(0);

		if ( false == v4V5object.getNameParts(modelPart, nameParts1 ) )
		{
			return null;
		}


		// The model part must have 3 or 4 name parts. It is copied unchanged, so this check only
		// decides whether a conversion happens at all.
		if ( (nameParts1.size() != 3) && (nameParts1.size() != 4) ) 
		{
			return null;
		}



		// the [model] part can stay the same
		String newMunStr = modelPart.toString();


		// The '->:' symbol is used
		newMunStr += _munSym;

		// Next, the [pc] part
		StringBuffer physicalPart = (StringBuffer)token.get(2);
		Vector	nameParts3 = new Vector();


		if ( false == v4V5object.getNameParts(physicalPart, nameParts3 ) )
		{
			return null;
		}


		// This bracket is closed by the "]" added on the first pass of the loop below, giving
		// "[PC]".
		newMunStr += "[";

		String pcStr = (String)nameParts3.get(0);


		// [pc] part is the hard coded pc+model name and taking care of details
		// and then the rest, etc
		if ( pcStr.compareTo(_PC) != 0 )
		{
			return null;
		}

		// The minimum part of the MUN is 2
		if ( nameParts3.size() < minimum_num_of_parts3 )
		{
			return null;
		}

		// ok, time to loop through
		int	size = nameParts3.size();
		// The loop runs at most two passes and stops at the break on the second. Name parts
		// between index 1 and the last one are dropped. With name parts PC, Date (Root), A, B the
		// result ends "->:[PC].[@MEMBER].[B]".
		for( int iii=0; iii < size; iii++ )
		{

			String	nameStr = (String)nameParts3.get(iii);

			boolean last  = false;

			// The second name part is always written as @MEMBER, whatever it held.
			if ( iii == 1 )
			{
				nameStr = _atMEMBER;

				// translation for last dimension
				last = true;
			}

			// at 1st iteration, no .[] wrapper
			if ( iii > 0 )
			{
				newMunStr += ".[";
			}

			newMunStr += nameStr;
			newMunStr += "]";	// close every time

			// only the second part is followed by the member part
			if ( last != true )
			{
				continue;
			}

			// the last part of a mun to be represented as a Dim of *, or a name of : *LastDim
			// or ends with (Root), then it's (Root) dim


			newMunStr += ".[";

			// at the last of the loop, check on the (Root) properties
			String lastMemberStr = (String)nameParts3.get(size-1);
			// This is the value before the @MEMBER replacement. A size of 3 is a root case only
			// when the input itself spells @MEMBER here.
			String secndPartStr  = (String)nameParts3.get(1);



			// Special case for mun of:
			//
			// National/PC; National/PC/Dim; National/PC/Dim/LastDim
			if ( ( size==2 ) ||
				 ( ( size==3) && (secndPartStr.compareTo(_atMEMBER) == 0) ) )
			{
				// at this point, we possibly need to push a root member
				if ( IsRootMember( lastMemberStr ) == true )
				{
					//emit for new root member
					newMunStr += _aster;
					newMunStr += "]";
					break;
				}
			}


			newMunStr += lastMemberStr;

			newMunStr += "]";

			// done constructing the mun
			break;
		}

		return newMunStr;
		
	}



	
	/*
	** IsRootMember( String lastMemberStr )
	** This function recognize if lastMemberStr ends with (Root), * or empty string
	*/
	private	boolean	IsRootMember( String lastMemberStr )
	{

		// Empty, "*" and a trailing "( Root )" all count as root, so "[PC].[]" and "[PC].[*]"
		// become [*] as well.
		String inputStr = lastMemberStr.trim();
		
		if ( inputStr.length() == 0 )
		{
			return true;
		}


		if ( inputStr.compareTo( _aster ) == 0 )
		{
			return true;
		}

		if ( inputStr.endsWith( _rightBracket ) == false )
		{
			return false;
		}


		// Uses the first "(" and the first ")". "a(b)(Root)" yields "b" and is not a root.
		int indexLeft = inputStr.indexOf( _leftBracket );

		if ( indexLeft == -1 )
		{
			return false;
		}


		int indexRight = inputStr.indexOf( _rightBracket );

		String rootStr = inputStr.substring(( indexLeft + 1), indexRight );


		if ( rootStr.trim().compareTo(_Root) == 0 )
		{
			// This works for (Root)
			return true;
		}


		return false;

	}



	/*
	** IsTwoNamePartsMun( String munStr )
	** Recognizes a '->:' or '-&gt;:' symbol, with optional blanks before the ':'
	*/
	private	boolean	IsTwoNamePartsMun( String munStr )
	{

		String munSymStr = munStr.trim();

		if ( ( munSymStr.startsWith( _arrow ) == false ) &&
			 ( munSymStr.startsWith( _arrowGT ) == false ) )
		{
			return false;
		}


		// Only the text before the first colon is compared, so "->:", "-> :" and "-&gt; :" pass. A
		// plain "->" with no colon, or "->x:", is rejected.
		int index = munSymStr.indexOf( ":" );

		if ( index == -1 )
		{
			return false;
		}

		String arrowStr = munSymStr.substring(0, index);
		
		if ( ( arrowStr.trim().compareTo(_arrow) != 0 ) &&
			 ( arrowStr.trim().compareTo(_arrowGT) != 0 ) )			
		{
			return false;
		}



		return true;

	}






	public static void main( String[] args )
	{

		/*******************************************************************
		** mains for Unit tests and IntraBeringMunConversion batch testing
		*******************************************************************/


		IntraBeringMunConversion theConverter	= new IntraBeringMunConversion();


		try
		{

			// Two or more arguments: input file, output file. One argument: the word "test" in any
			// case, or a single MUN.
			if ( args.length >= 2 )
			{
				String	thefileName = args[0];
	
				FileInputStream theFilestr = new FileInputStream(thefileName);

				theConverter.setInputDoc( theFilestr );
				theFilestr.close();

				String outSrc = theConverter.doMUNConversionFromList();


				String	theOutfileName = args[1];
				FileOutputStream outs = new FileOutputStream(theOutfileName);


				// Errors are appended after the members element, so the output can hold both.
				if ( outSrc != null )
				{
					theConverter.createErrorMessage( outSrc );		// will create Exception tag
				}


				String retMUNS = IntraBeringUpgrade.domDocToString( theConverter.getRetDoc(), true );


				outs.write( retMUNS.getBytes(_UTF8) );

				outs.close();

			}
			else if ( args.length == 1 )
			{
				String inputMun = args[0];

				if ( inputMun.compareToIgnoreCase( "test" ) == 0  )
				{
					System.out.println("Input : \n" + theConverter._sUpgradeMunsReq );

					String test = theConverter.doMUNListConversion( theConverter._sUpgradeMunsReq );

					System.out.println("Output: \n" + test);

					System.exit( 0 );
				}


				String	testSingleMun = theConverter.doMUNConversion( inputMun );

				System.out.println("Input : " + inputMun);
				System.out.println("Output: " + testSingleMun );

			}
			else
			{
				System.out.println("Input is incorrect");
			}
			
		}
		catch( Exception e )
		{
			System.out.println("I got <Exception>"+ e.getMessage() +"</Exception>" );
			System.exit( 1 );
		}

	}


	private Document getRetDoc()
	{
		return m_retDoc;
	}

	private void setInputDoc( FileInputStream theFilestr )
	{

		try
		{
			DocumentBuilderFactory	factory= DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder			parser = factory.newDocumentBuilder();	
	
			m_doc	=	parser.parse(theFilestr);

		}
		catch( Exception e )
		{
			System.out.println("I got <Exception>"+ e.getMessage() +"</Exception>" );
			// Exits with status 1 because no input document exists to convert.
			System.exit(1);
		}

	
	}


	private void createErrorMessage( String errorMsg )
	{
		// the return document may not exist yet if the input could not be parsed
		if ( m_retDoc == null )
		{
			try
			{
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				m_retDoc = builder.newDocument();
				m_retRootElem = m_retDoc.createElement(_upgradeResponse);
				m_retDoc.appendChild(m_retRootElem);
			}
			catch( Exception e )
			{
				return;
			}
		}

		// create Exception tag
		Element	errorElem = m_retDoc.createElement("Exception");

		Text theExpString = m_retDoc.createTextNode( errorMsg );
		errorElem.appendChild(theExpString);
		m_retRootElem.appendChild(errorElem);

	}


}
