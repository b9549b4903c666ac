package com.lanvezo.V4toV5;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/** 
 * Convert V4 CRN PMD queries to V5 PMD queries
 * <p>
 * This class will sanity check CRN PMD queries to see if queries
 * need V5 upgrade, and if there is any need to upgrade, this
 * class will convert such queries into V5 format.
 * </p>
 * <p>NOTE: It's considered that there are two type of input queries.
 * a) querySet type
 * 		<code>
 * 			&lt;querySet&gt;  
 * 				&lt;queries&gt;
 * 					&lt;query ...&gt;&lt;/query&gt;
 * 				&lt;/queries&gt;
 * 			&lt;/querySet&gt;
 * 		</code>
 * b) query type
 * 		<code>
 * 			&lt;query ...&gt;&lt;/query&gt;
 * 		</code>
 * </p>
 * <p>
 * In case of a), querySet key name exists at its root.
 * But in case of b), the first querySet found below the root is used.
 * The querySet found is copied under a "ret" root element and 
 * processed there so that the process can be generalized.
 * </p>
 *
 */
public class IntraBeringUpgrade {

  /**
   * Convert CRN PMD queries to get DM upgrade
   * @param V5Queries V5 PMD query as xml
   * @return Document Converted v5 query
   */
  public Document doConversionV5(Document V5Queries)
  {
		// Failures are not thrown to the caller; the message is added as an Exception element
		// under the ret root of the returned document.
		try  
		{
			m_doc = V5Queries ;
			doConversionFromInputDoc();
        }
        catch (Exception e)
        {
        	   String errStr = e.getMessage();
        	   Element errorElem = m_v5RetDoc.createElement("Exception");
        	   Text theExpString = m_v5RetDoc.createTextNode(errStr);  
        	   errorElem.appendChild(theExpString);
        	   m_v5RetRootElem.appendChild(errorElem);
        }
  	// The returned document holds the copied querySet under "ret" even when nothing needed
  	// converting, in which case it is unchanged.
  	return m_v5RetDoc ;  
  }

   /*
    * This function checks every edgeGroups found under each queryResultDefinition
    * of the input element and collects the (refDataItemName, valueSet) pairs that
    * need conversion, keyed by the refQuery name, into result.
    * @param inputElement XML element to be searched.
    * @param result kind of output parameter as explained above.
    * @return True if anything was put into result.  False, otherwise.
    */
   private boolean mayNeedConversion(Element inputElement, Map result)
   {
		// getElementsByTagName searches all descendants, so nested queryResultDefinition elements
		// are visited as well.
		NodeList qRDList = inputElement.getElementsByTagName(_queryResultDefinition);
		for (int index = 0; index < qRDList.getLength(); index++)
		{
			Element aQRD = (Element) qRDList.item(index);
			// This list includes nested edgeGroups. checkEdgeGroups also recurses into them, so an
			// inner edgeGroups can be checked twice and its pairs appended again.
			// getSecondViaFirst returns the first match, so duplicates do not change which
			// valueSet is used.
			NodeList edgeGroupSList = aQRD.getElementsByTagName(_edgeGroups);
			for (int i = 0; i < edgeGroupSList.getLength(); i++)
			{
				Element aEdgeGroupS = (Element) edgeGroupSList.item(i);
				checkEdgeGroups(aEdgeGroupS, aQRD, result);
			}
		}
		// True when at least one refQuery name has collected pairs.
		return result.size() > 0;
   }
  
   /*
    * This function will 
    * (a) try to find edgeGroup at its top level. Since a query may have
    * multiple edgeGroups, a)will iterate all edgeGroups.  b) While iterating them,
    * i) if it finds it has only two edgeGroups 
    * and ii) if it finds only two valueSet that has refDataItem at both of its children prog nodes 
    * then iii) try to find its refQuery parent node and remember 2 pairs of (refDataItemName, valueSet)
    * and iv) remember these pairs in input parameter result.  In case the same queryName
    * reaches here, we just add these pairs under same queryName and to be evaluated at another place.
    * Note that this function may be called from some places like queryResultDefinition/edgeGroups 
    * so that child could be edgeGroups.  In such case, input parameter aEDGSElem comes as 
    * edgeGroups and below inline comment will internally call it "NEXT_edgeGroups" to avoid 
    * confusion.
    * @param aEDGSElem XML edgeGroups element to be processed.
    * @param aQRDElem The queryResultDefinition element the given aEDGSElem belongs to.
    * @param result kind of output parameter as explained above.
    * @return none.
    */
   private void checkEdgeGroups(Element aEDGSElem, Element aQRDElem, Map result)
   {
		// First look for how many edgeGroup and valueSet elements this edgeGroups has.
		Node nextNode = aEDGSElem.getFirstChild();
		// The pairs are local to this edgeGroups. Pairs found by the recursive calls go straight
		// into result and are not counted here.
		int numOfEdgeGroup = 0;
		int numOfValueSet = 0;
		Vector diNameVaSetPairs = new Vector();
		for( ; nextNode != null; nextNode = nextNode.getNextSibling())
		{  
			if (nextNode.getNodeType() != Node.ELEMENT_NODE)
				continue;
			// Every element child counts, whatever its name.
			numOfEdgeGroup++;
			// Second, go down each edgeGroup elem found until you find valueSet elem
			Node childNode = nextNode.getFirstChild();
			for( ; childNode != null; childNode = childNode.getNextSibling())
			{  
				if (childNode.getNodeType() != Node.ELEMENT_NODE)
					continue;
				// The recursion passes the same queryResultDefinition, so pairs found at any depth
				// are keyed by the outer refQuery name.
				if (0 == childNode.getNodeName().compareTo(_edgeGroups))
				{
					// When found NEXT_edgeGroups, it will iterate the same iteration.
					// That is as outlined in the function description, (a)-(b)
					checkEdgeGroups((Element)childNode, aQRDElem, result); 
				}
				// A valueSets counts only when it holds exactly one valueSet anywhere below it.
				// With zero or several, nothing is recorded.
				if (0 == childNode.getNodeName().compareTo(_valueSets))
				{
					Element valueSetsElem = (Element) childNode; // Go to next level inside valueSets...
					NodeList valueSetList = valueSetsElem.getElementsByTagName(_valueSet);
					if (valueSetList.getLength() == 1)
					{
						Element theValueSet = (Element)valueSetList.item(0);
						// If valueSet has "refDataItem" attribute, then at this point,
						//   that said, this edgeGroups has children as follows.
						// edgeGroups
						//		edgeGroup
						//			edgeGroups
						//				edgeGroup
						//					valueSets
						//						valueSet[refDataItem]
						//		edgeGroup
						//			edgeGroups
						//				edgeGroup
						//					valueSets
						//						valueSet[refDataItem]
						String dataItemName = theValueSet.getAttribute(_refDataItem);
						Pair aPair = new Pair(dataItemName, theValueSet);
						diNameVaSetPairs.add(aPair);
						numOfValueSet++;
					}
				}
			} // for
		} // for
		
		// Each pair is added together with a count increment, so the pair count equals
		// numOfValueSet. The pattern needs exactly two element children, each giving one
		// single-valueSet valueSets.
		if ((numOfEdgeGroup == 2) && (numOfValueSet == 2) && (0 != diNameVaSetPairs.size()))
		{ // If we have already found two report items in a very correct sequence.
			String refQueryName = aQRDElem.getAttribute(_refQuery);
			if (true == isSummarizingSiblingDataItem(refQueryName, diNameVaSetPairs))
			{	
				boolean alreadyExists = false;
				// When a query name was already recorded, the new pairs are appended to the
				// existing vector rather than replacing it.
				if (result.containsKey(refQueryName))
				{
					Vector temp = (Vector) result.get(refQueryName);
					temp.addAll(diNameVaSetPairs);
					alreadyExists = true;
				} 
				if (false == alreadyExists)
				{
					result.put(refQueryName, diNameVaSetPairs);
				} 
			}
		}
   }

   /**
    * This function checks if last valueSet's parent data item is the last leap of
    *   a summarizing the current data item found in the expression.
    * @param queryName Query name that we're trying to investigate for pattern detection
    * @param itemPairs The last resort of recursive edgeGroup processing, containing pairs
    *   of dataItem name and valueSet that is found at the bottom. 
    * @return True if query has been found to have the expression 
    *   currentMeasure[M1 within set M1]
    * 	False, if otherwise.
    */
    private boolean isSummarizingSiblingDataItem(String queryName, Vector itemPairs) 
    {
		// The check needs exactly two pairs, one for the summarizing item and one for the item it
		// summarizes.
		if (null == m_v5RetRootElem || (2 != itemPairs.size()))  // just to avoid NPE on the next line.
			return false;
		
	    // This searches the copy under the ret root, not the input document.
	    NodeList queryList = m_v5RetRootElem.getElementsByTagName(_query);
	    String nonSummaryItem = null;
	    String summaryItemName = null;
	    boolean queryFound = false;
	    // Only the first query with a matching name is examined.
	    for (int i = 0; (i < queryList.getLength() && false == queryFound); i++) 
	    {
	    	Element aQElem = (Element) queryList.item(i);
		    NodeList DIList = aQElem.getElementsByTagName(_dataItem);
		    if (0 == queryName.compareTo(aQElem.getAttribute(_name)) )
		    {
		    	queryFound = true;
			    for (int ii = 0; ii < DIList.getLength(); ii++) 
			    {
			    	Element DIElem = (Element) DIList.item(ii);
				    String dataItemName = DIElem.getAttribute(_name);

					// Only the data items named in the pairs are classified.
					if ( null != getSecondViaFirst(itemPairs, dataItemName)) // dataItemName is found from itemPairs.
					{
						NodeList theExprList = DIElem.getElementsByTagName(_expression);
	
						// The first expression element below the data item is used.
						Element theExprElem = (Element) theExprList.item(0);
						
						StringBuffer exprStr = new StringBuffer();
						getTheText(theExprElem, exprStr);
						
						Vector words = new Vector();
						StringBuffer startPos = new StringBuffer();
						StringBuffer tokenCount = new StringBuffer();
						// A data item whose expression matches the currentMeasure pattern is the
						// summary item, and any other paired item is the non-summary one. If both
						// or neither match, one name stays null and the result is false.
						boolean detected = expressionPatternDetected(exprStr.toString(), words, startPos, tokenCount); 
						if (false == detected)
						{
							nonSummaryItem = dataItemName;
						}
						else
						{
							int sp = Integer.parseInt(startPos.toString());
							// Example: "total( currentMeasure within set [M1] )" with sp 7 gives
							// "currentMeasure within set [M1] )".
							String fromCurrentMeasureStr = exprStr.substring(sp, exprStr.length());
							summaryItemName = getItemFromExpression(fromCurrentMeasureStr);
						}
					}
			    } // if
		    }
	    }
	    if ((null == nonSummaryItem) || (null == summaryItemName))
	    	return false;
	    return (0 == nonSummaryItem.compareTo(summaryItemName)); 
    }
    
  
    /*
     * This function will try to find the exact dataItem name within the expressionStr.
     * @param restStr The expression string, which is assumed to be the following format.
     *    <code> "currentMeasure[M1 within set (M1)]"
     * <p>
     * @return dataItemName It will return data item name found in the expression.
     *   For example, in case of above expression, it will return M1 as the dataItemName.
     *   In case it can't find any, it will return NULL literal.
     */
    private String getItemFromExpression(String restStr)
    {
		String summarizedDIName = null;
		Vector token = new Vector();
        Vector objPos = new Vector();
        V4toV5QuerySet v4V5object = new V4toV5QuerySet();
		if ((false != v4V5object.parseExpression(restStr, token, objPos)) && (true != objPos.isEmpty()))
		{
			
			StringBuffer theObj = new StringBuffer();
			// Only the last object token found by parseExpression is kept.
			for(int i = 0; i < objPos.size(); i++)
			{
				Integer theInt = (Integer)objPos.get(i);
				int objIdx = theInt.intValue();
				theObj = (StringBuffer)token.get(objIdx);
			}
			Vector nameParts = new Vector();
			v4V5object.getNameParts(theObj,nameParts);
			// Anything other than exactly one name part is treated as not matching.
			if (nameParts.size() != 1)
				return null; // unrecognized pattern. nameParts.size() should be 1 which is data item name like [ProdX]
			summarizedDIName = (String)nameParts.get(0);
		}
		else 
			return null;
		
		return summarizedDIName;
    }
    
    private void convertStringToDoc(InputStream theStream)
    {
		try
		{
			//Get an instance of DocumentFactory.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Don't resolve external entities of the input file.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			//Get an instance of document builder
			DocumentBuilder parser = factory.newDocumentBuilder();

			//Parse using builder to get DOM representation of the XML file
			
			m_doc = parser.parse(theStream);
			
		}
		catch (Exception e)
		{
			// On a parse failure m_doc keeps its previous value, which is null for a new instance.
			System.out.println("<Exception>" + e.getMessage() + "</Exception>");
		}
    }
    
    /**
     * Do input document PMD upgrade.
     * The querySet of the input document is copied under the "ret" root of the
     * document to be returned, and the expressions of the data items found by
     * mayNeedConversion are upgraded there.
     * @return boolean True if it was converted to v5.  False, otherwise.
     */
    private boolean doConversionFromInputDoc()
    {
    	// Create DocumentBuilder to create DOM document that we are going to return.
    	if (null == m_v5RetDoc) // "return false" below implies that creating this doc failed.
    	{ // m_v5RetDoc is created only once. doConversionFromInputDoc() can be called more than one times.
	    	try
			{
				//Get an instance of DocumentFactory.
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				//Get an instance of document builder
				DocumentBuilder builder = factory.newDocumentBuilder();
				//Get a DOM document object
				m_v5RetDoc = builder.newDocument();
				m_v5RetRootElem = m_v5RetDoc.createElement(_ret);
				m_v5RetDoc.appendChild( m_v5RetRootElem );
			}
			catch (Exception e)
			{
				System.out.println("Error in creating ret instance");
				return false;
			}
    	}
		
		// Trivial check to get the root of the input document
		Element inputRootElem = m_doc.getDocumentElement();
		String rootTagName = inputRootElem.getTagName();
		Element querySetElem;
		// If the root is not a querySet, the first querySet below it is used. The input must
		// contain one.
		if ( false == rootTagName.equals(_querySet))
		{
        	NodeList allQuerySetItems = inputRootElem.getElementsByTagName(_querySet);
			querySetElem = (Element)allQuerySetItems.item(0);
		}
		else
		{
			querySetElem = inputRootElem;
		}
		
		// Now make a copy of the query under the root, which is to be converted and output.
		Node tempNode = m_v5RetDoc.importNode(querySetElem,true);  
		m_v5RetRootElem.appendChild( tempNode );
		
		HashMap retMap = new HashMap();
		// With no candidates, the ret document still holds the unchanged copy.
		if (! this.mayNeedConversion(m_v5RetRootElem, retMap))
		{  // return false if it doesn't need v5 upgrade at all.
			return false;
		}

		// From here m_v5RetRootElem points to a text similar to the following.
		//<querySet>
		//    <queries>
		//	    <query name="Query1"> ... </query>
		//    </queries>
		//</querySet>
        NodeList queryList = m_v5RetRootElem.getElementsByTagName(_query);
        // The query elements and the paired valueSets both come from the copy, so all edits land
        // in one tree.
        doPatternReplacement( queryList, retMap);

		return true;
    }
    
    
    /**
	 * This function handles the pattern match and replacement of the expression string.
	 * @param queryList The list of query elements.
	 * @param retMap HashMap key being the query names as those of queryList and data being vector
	 *   of pairs of data item name and valueSet element.
	 * @return none.  However, based on whether pattern match takes place or not, the expression
	 *   of a data item is replaced, changing
	 *         currentMeasure within set ...
	 *      into 
	 *         currentMeasure within detail ...
	 * 	   And also setting solveOrder="1" on the valueSet paired with that data item.
	 */
    private void doPatternReplacement( NodeList queryList, HashMap retMap)
    {
        Element aQElem;
        for (int i = 0; i < queryList.getLength(); i++) 
        {
		    aQElem = (Element) queryList.item(i);
		    String queryName = aQElem.getAttribute(_name);
		    if (true == retMap.containsKey(queryName))
		    {
		    	Vector dataItemVector = (Vector) retMap.get(queryName);
			    NodeList DIList = aQElem.getElementsByTagName(_dataItem);
			    for (int ii = 0; ii < DIList.getLength(); ii++) 
			    {
			    	Element DIElem = (Element) DIList.item(ii);
				    String dataItemName = DIElem.getAttribute(_name);
	
					// This is the valueSet recorded for this data item name, or null when the item
					// is not one of the pairs.
					Element aValueSet = (Element) getSecondViaFirst(dataItemVector, dataItemName);
					
					if ( null != aValueSet) // dataItemName is found from itemPairs, aValueSet should be filled in.
					{
						NodeList theExprList = DIElem.getElementsByTagName(_expression);
	
						Element oldExprElem = (Element) theExprList.item(0); 
						
						StringBuffer exprStr = new StringBuffer();
						getTheText(oldExprElem, exprStr);
						
						StringBuffer newExprStr = new StringBuffer();
						boolean expressionUpdated = patternReplacementIsNeeded(exprStr, newExprStr);
						if (false != expressionUpdated)
						{
							replaceTheExpression(DIElem, oldExprElem, newExprStr.toString());
							// solveOrder is set only on valueSets whose data item expression was
							// actually rewritten.
							aValueSet.setAttribute(_solveOrder, "1");
						}
					}
			    } // if
		    }
	    }
    }

	/**
	 * This function will carry out  3 work as explained at the called place.
	 *    1.To make a copy of the oldExprElem with parent=DIElemp.
	 *    2.To replace the text inside copied expression with newExprStr
	 *    3.To update m_v5Retdoc accordingly.
	 *    
	 * @param theV5DIElem The parent of the original expression found.
	 * @param oldExprElem The old expression element to be replaced in some way.
	 * @param newExprStr The new expression string to be used to replace the existing.
	 * @return none.
	 */
	public void replaceTheExpression(Element theV5DIElem, Element oldExprElem, String newExprStr)
	{
		// The shallow clone keeps the attributes but drops all children, so the old text is not
		// carried over.
		Element theV5Expr = (Element)oldExprElem.cloneNode(false); // false means "don't get child nodes of oldExprElem.
		Text theExpString = m_v5RetDoc.createTextNode(newExprStr);  
		theV5Expr.appendChild(theExpString);
		// oldExprElem must be a direct child of theV5DIElem and belong to m_v5RetDoc, the same
		// document as the new text node.
		theV5DIElem.replaceChild(theV5Expr, oldExprElem);
	}
	
    /**
     * This function will try to replace based on the analysis of the expression string.
     * And it will return true if query needs upgrade and set newExprStr with a new expression on the condition
     *  that the query needs upgrade and return false if otherwise.
     * There is a pattern that the current logic looks for and that requires replacements.
     *      currentMeasure[M1 within set (M1)] calculatedCol1 calculatedCol2 + ...
     *    into
     *      currentMeasure[M1 within detail M1] + 
     * 
     * @param exprStr The current query's expression that needs examination and potential replacement.
     * @param newExprStr Output this parameter with the new expression that is required to replace by the caller.
     * @return booealn  True if the query has been upgraded.  False, otherwise.
     */    
    private boolean patternReplacementIsNeeded(StringBuffer exprStr, StringBuffer newExprStr)
    {
    	Vector words = new Vector();
		StringBuffer startPos = new StringBuffer();
		StringBuffer tokenCount = new StringBuffer();
		if (true == expressionPatternDetected(exprStr.toString(), words, startPos, tokenCount))
		{
	
			// Index 2 is the token after "within", already checked to start with "set" or "SET".
			String tempString = (String)words.get(2);
			if (tempString.startsWith(_set)) // (_set is defined as "set", lower case 
			{
				// Only the leading set word is replaced, e.g. "set([Asset])" becomes
				// "detail([Asset])".
				tempString = _detail + tempString.substring(_set.length());
			}
			else if (tempString.startsWith(_SET)) // (_SET is defined as "SET", upper case
			{
				tempString = _DETAIL + tempString.substring(_SET.length());
			}
			words.set(2, tempString);
			
			// From here we're going to construct the newExprStr.
			int sp = Integer.parseInt(startPos.toString());
	
			int token = Integer.parseInt(tokenCount.toString());
			// Example: "total( currentMeasure within set [M1] )" gives prefix "total(" and tokens
			// currentMeasure, within, set, [M1], ). The result is "total(currentMeasure within
			// detail [M1] ) ".
			String functionStr = exprStr.substring(0, sp);
			functionStr = functionStr.trim();
			newExprStr.append(functionStr);
			// Original spacing is lost: every token is followed by one space, including the last.
			for ( int idx = 0; idx < token; idx++ )
			{
				newExprStr.append(words.get(idx));
				newExprStr.append(" ");
			}
			return true;
		}
		return false;
		
    }
    
    
    /**
     * This function will try to 
     * return true if the input expression string matches the following pattern
     *      currentMeasure[M1 within set (M1)] calculatedCol1 calculatedCol2 + ...
     * or
     *      currentMeasure[M1 within SET(M1)]calculatedCol1 + ...
     * else
     * return false; 
     * @param exprStr This is input parameters, and a pattern matching will be done agaist this.
     */
    private static boolean expressionPatternDetected(String exprStr, Vector words, StringBuffer startPos, StringBuffer tokenCount)
    {
		// Only the first occurrence of currentMeasure is examined. startPos is written before the
		// checks, so callers must read it only after a true result.
		int startPosition = exprStr.indexOf(_currentMeasure);
		
		startPos.delete(0,startPos.length());
		startPos.append(startPosition);
		
		if (-1 == startPosition)
			return false;
		
		// If currentMeasure is preceded by '[', it doesn't match the pattern.
		if ((0 != startPosition) && ('[' == exprStr.charAt(startPosition-1)))
				return false;
		
		String functionStr = exprStr.substring(0, startPosition);
		functionStr = functionStr.trim();
		
		// currentMeasure must be the first argument of a function call, e.g. "total(
		// currentMeasure".
		if (false == functionStr.endsWith("("))
			return false;

		String currentMeasureStr = exprStr.substring(startPosition);
		
		// The default delimiters are whitespace, so "within" and the set word match only as
		// separate tokens.
		StringTokenizer st = new StringTokenizer(currentMeasureStr);
		
		tokenCount.delete(0, tokenCount.length());
		tokenCount.append(st.countTokens());
		
		int idx = 0;
		while( st.hasMoreTokens() ) 
		{
			words.add(idx++, st.nextToken());
		}
		// The pattern needs at least currentMeasure, within and the set word.
		if (words.size() < 3)
			return false;
		// "within" is compared ignoring case, but the set word accepts only all-lower or all-upper
		// case.
		if (false == ((String) words.get(1)).equalsIgnoreCase(_within))
			return false;
		// The operators group as (neither prefix) || ends with "SET]" || ends with "set]". A set
		// word that closes the brackets in the same token is rejected.
		if  (false == (((String) words.get(2)).startsWith(_set)) && 
			 false == (((String) words.get(2)).startsWith(_SET)) ||
			 	(true == ((String) words.get(2)).endsWith("SET]")) ||
			 	(true == ((String) words.get(2)).endsWith("set]")))
			return false;	
		return true;
    }

    
	  /**
	   * Replaces occurance of pattern in a string
	   * 
	   * @param source the source string
	   * @param pattern the pattern to search for in the source string
	   * @param replace the string used to replace the pattern in the source string
	   * 
	   * @return the resulting string, or an empty string if source is null
	   */
	public static String replacePattern(String source, String pattern,
	                                    String replace) {
		if ( source != null )
	    {
	      int len = pattern.length();
	      StringBuffer sb = new StringBuffer();
	
	      int found = -1;
	      int start = 0;
	
	      // Matches do not overlap; the search resumes after each replaced occurrence.
	      while( (found = source.indexOf(pattern, start)) != -1) 
	      {
	        sb.append(source.substring(start, found));
	        sb.append(replace);
	        start = found + len;
	      }
	
	      sb.append(source.substring(start));
	
	      return sb.toString();
	    }
	    else
	    {
	      return "";
	    }
	}
    
    /**
     * Since a Xerces DOM instance may have more than one text node,
     * if any, it appends every text under the elem node.
     * 
     * @param theElem the element whose text nodes are read
     * @param theText the buffer the text is appended to
     * 
     * @return True if any text node was found.  False, otherwise.
     */
    public boolean getTheText(Element theElem, StringBuffer theText) 
    {
		// Only direct TEXT_NODE children are read, in document order. CDATA sections and text
		// inside child elements are skipped.
		Vector r = new Vector();
        for (Node n = theElem.getFirstChild(); n != null; n = n.getNextSibling()) 
        {
           if (n.getNodeType() == Node.TEXT_NODE)
           {
              r.addElement(n);
           }
        }
        
        // On false the buffer is left unchanged.
        if (true == r.isEmpty())
           return false;
       
        Text txt;
        for (int i=0; i < r.size(); i++)
        {
          txt = (Text) r.get(i);
          theText.append(txt.getNodeValue()); // Don't modify order of instructions here on.
        }
        return true;
    }

    
   /**
    * Converts org.w3c.dom.Document type object to a string using Xerces
    * 
    * @param doc the document in W3C-DOM format
    * @param bPrettyPrint should pretty printing be used (put a new line after every element)
    * 
    * @return the serialized document
    */
   public static String domDocToString(Document doc, boolean bPrettyPrint) 
   {
		try 
		{
			OutputFormat format = new OutputFormat(doc);		
			if (bPrettyPrint)
			{
				// CRLF line ends. Line width 0 turns off line wrapping.
				format.setLineSeparator("\r\n");				
				format.setIndenting(true);				
				format.setLineWidth(0);				
				format.setPreserveSpace(true);				
			}
			
			ByteArrayOutputStream theOut = new ByteArrayOutputStream();
			XMLSerializer output = new XMLSerializer( theOut, format);
			output.serialize(doc);
			// "UTF8" is a Java alias of the UTF-8 charset.
			return theOut.toString(_UTF8);
		}
		catch (IOException e)
		{
			// Any IOException, including an unknown charset name, yields this fixed string instead
			// of an exception.
			return "<Exception>empty</Exception>";
		}
   }

   /**
    * Usage of this function is as follows:
    *
    * IntraBeringUpgrade arg1 arg2
    *	arg1: The Input query without any white spaces, including carrage return.
    *	arg2: The Output query with no white space including carrage return, if any.
    *   arg3 [optional]: QC to return the whole input document with its queries upgraded.
	* 
    */
    public static void main(String[] args)
    {
		boolean qcSanityUpgrade = false;

	    // Only a third argument equal to "QC", ignoring case, selects the whole-document output.
	    // More than three arguments leave it off.
	    if (3 == args.length)
	    {
	    	if (args[2].equalsIgnoreCase("QC"))
	    		qcSanityUpgrade = true;
	    }

		// With fewer than two arguments, the message is printed and main returns without calling
		// System.exit.
		if (2 <= args.length)
		{
	
			try
			{
				String thefileName = args[0]; 
				FileInputStream theFilestr = new FileInputStream(thefileName);
				IntraBeringUpgrade theConverter = new IntraBeringUpgrade();
				theConverter.convertStringToDoc(theFilestr);
				theFilestr.close();
				// The result is ignored, so the output file is written even when nothing was
				// converted.
				theConverter.doConversionFromInputDoc();
				String theOutfileName = args[1];
				FileOutputStream outs = new FileOutputStream(theOutfileName);
				String outSrc = domDocToString(theConverter.getRetDoc(qcSanityUpgrade), true);
				outs.write(outSrc.getBytes(_UTF8));
				outs.close();
			}
			catch (Exception e)
			{
				System.out.println("I got <Exception>" + e.getMessage() + "</Exception>");
				System.exit(1);
			}
			System.exit(0);
		}
		else 
		{
			System.out.println("Input is incorrect");
		}
	} // main()
	
	/**
	 * This function returns either the converted document or, for the QC test,
	 * the whole input document with its queries replaced by the upgraded ones.
	 * @param upgradeQCtest True to return the whole input document.
	 * @return Document  The whole query upgraded.
	 */
	private Document getRetDoc(boolean upgradeQCtest) 
	{
    	if (false == upgradeQCtest)
    		return m_v5RetDoc;
    	else
    		return getQuerySetDoc();
		
	}

	private Document getQuerySetDoc()
	{
		// The input document itself is modified and returned; it is not copied.
		Document qcDoc = m_doc;  // m_doc is input doc, which was parsed from QC query in the fist place in main()
		
        Element retQueryElem = m_v5RetDoc.getDocumentElement();
        NodeList retQuerySetNode = retQueryElem.getElementsByTagName(_querySet);
        Element querySetElem = (Element)retQuerySetNode.item(0);
        
        Element inputRootElem = qcDoc.getDocumentElement();
    	// As in doConversionFromInputDoc, the root itself is used when it is the querySet.
    	NodeList inputQuerySetNode = inputRootElem.getElementsByTagName(_querySet);
        Element inputQuerySetElem = inputRootElem.getTagName().equals(_querySet) ? inputRootElem : (Element)inputQuerySetNode.item(0);
        
    	// The upgraded querySet is imported into the input document because replaceChild needs
    	// nodes owned by the same document.
    	Element newQuerySetElem = (Element)qcDoc.importNode(querySetElem, true);  // true means child is included.
    	NodeList newQueriesNode = newQuerySetElem.getElementsByTagName(_queries);
    	Element newQueriesElem = (Element)newQueriesNode.item(0);
    	
    	
    	NodeList oldQueriesNode = inputQuerySetElem.getElementsByTagName(_queries);
    	Element oldQueriesElem = (Element)oldQueriesNode.item(0);
    	
    	// Only the first queries element is replaced; the other querySet children keep their input
    	// versions.
    	inputQuerySetElem.replaceChild(newQueriesElem,oldQueriesElem);
    	
    	return qcDoc;
	}
	
    /**
     * Pairs a data item name with its valueSet element.
     */
    private class Pair
    {
    	private Object first;
    	private Object second;
    	public Pair(Object first, Object second)
    	{
    		this.first = first;
    		this.second = second;
    	} // constructor
    	
    	public Object getFirst()
    	{
    		return first;
    	} // getFirst()
    	
    	public Object getSecond()
    	{
    		return second;
    	} // getSecond()
    }

	/**
	 * Linear search; the first pair whose name equals first wins, and null means no match.
	 */
	private Object getSecondViaFirst(Vector pairVector, String first)
	{
		Pair aPair;
		String aFirst;
		for(int i = 0; i < pairVector.size(); i++)
		{
			aPair = (Pair)pairVector.get(i);
			aFirst = (String)aPair.getFirst();
			if (0 == aFirst.compareTo(first))
			{
				return aPair.getSecond();
			}
		}
		return null; // no matching
	}

	/**
	 * Tag, attribute and keyword names. All are compared case-sensitively except _within.
	 */
	public static String _queryResultDefinition = "queryResultDefinition";
	public static String _edgeGroups = "edgeGroups";
	public static String _edgeGroup = "edgeGroup";
	public static String _valueSet = "valueSet";
	public static String _refQuery = "refQuery";
	public static String _refDataItem = "refDataItem";
	public static String _expression = "expression";
	public static String _dataItem = "dataItem";
	public static String _name = "name";
	public static String _currentMeasure = "currentMeasure";
	public static String _within = "within";
	public static String _querySet = "querySet";
	public static String _query = "query";
	public static String _queries = "queries";
	public static String _valueSets = "valueSets";
	public static String _ret = "ret";
	public static String _set = "set";
	public static String _detail = "detail";
	public static String _SET = "SET";
	public static String _DETAIL = "DETAIL";
	public static String _UTF8 = "UTF8";
	public static String _solveOrder = "solveOrder";
	  
	/**
	 * One instance holds the state of one conversion, and the ret document accumulates across
	 * calls.
	 */
	private Document m_v5RetDoc = null;
	private Document m_doc = null;
	private Element m_v5RetRootElem = null;
	  
}//class
