package com.lanvezo.V4toV5;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Splits V4 expressions and MUNs into tokens and object names for the V5 upgrade.
 * <p>
 * An object is a bracketed name, or a chain of them joined by dots, such as
 * <code>[PC].[Date (Root)].[19930101-19931231]</code>. The text between two objects is one token.
 * </p>
 */
public class V4toV5QuerySet {

	/**
	 * Adds to token one StringBuffer for each token of expr, in order, and to objPos the Integer
	 * index in token of each object token. Text between objects is trimmed; blank text gives no
	 * token.
	 * @return False when a bracket is left open.
	 */
	public boolean parseExpression(String expr, Vector token, Vector objPos)
	{
		StringBuffer text = new StringBuffer();
		int pos = 0;
		while (pos < expr.length())
		{
			if (expr.charAt(pos) != '[')
			{
				text.append(expr.charAt(pos++));
				continue;
			}
			int start = pos;
			// take the whole chain [a].[b]...
			while (true)
			{
				int close = expr.indexOf(']', pos);
				if (close == -1)
					return false;
				pos = close + 1;
				if (!expr.startsWith(".[", pos))
					break;
				pos++;
			}
			addText(text, token);
			objPos.add(Integer.valueOf(token.size()));
			token.add(new StringBuffer(expr.substring(start, pos)));
		}
		addText(text, token);
		return true;
	}

	private void addText(StringBuffer text, Vector token)
	{
		String trimmed = text.toString().trim();
		if (trimmed.length() > 0)
			token.add(new StringBuffer(trimmed));
		text.setLength(0);
	}

	/**
	 * Adds the names of an object token, without their brackets, as Strings in order.
	 * @return False when obj is not a chain of bracketed names joined by dots.
	 */
	public boolean getNameParts(StringBuffer obj, Vector nameParts)
	{
		String objStr = obj.toString();
		int pos = 0;
		while (true)
		{
			if (!objStr.startsWith("[", pos))
				return false;
			int close = objStr.indexOf(']', pos);
			if (close == -1)
				return false;
			nameParts.add(objStr.substring(pos + 1, close));
			pos = close + 1;
			if (pos == objStr.length())
				return true;
			if (objStr.charAt(pos++) != '.')
				return false;
		}
	}

	/**
	 * Appends every text node directly under theElem, as IntraBeringUpgrade.getTheText does.
	 */
	public boolean getTheText(Element theElem, StringBuffer theText)
	{
		return new IntraBeringUpgrade().getTheText(theElem, theText);
	}
}
