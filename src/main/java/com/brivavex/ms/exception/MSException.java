/*
 * Base checked exception that travels as text. format writes the class name, a colon and the
 * XML-escaped message, and parser loads the named class through its String constructor, falling
 * back to a plain MSException.
 */
package com.brivavex.ms.exception;

import com.brivavex.tools.text.StringUtil;

import java.lang.reflect.Constructor;

public class MSException extends Exception
{
	private static final long serialVersionUID = 1L;

	public MSException(String message) 
	{
		super(message);
	}
	
	public static String format(MSException e)
	{
		String name = e.getClass().getName();
		String message = StringUtil.escapeForXML(e.getMessage());
		return name + ":" + message;
	}
	
	public static MSException parser(String s)
	{
		s = s.trim();
		// The text splits at the first colon: "a.B:c:d" gives class a.B and message "c:d"; a
		// leading colon or no colon keeps the whole text.
		if(s.indexOf(":") > 0)
		{
			String name = s.substring(0,s.indexOf(":"));
			String message = s.substring(s.indexOf(":")+1);
			try
			{
				Class c = Class.forName(name);
				Constructor con = c.getConstructor(String.class);
				return (MSException)con.newInstance(message);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return new MSException(s);
	}
	
	/**
	 * Strips the package, e.g. com.brivavex.ms.exception.TruncationException becomes
	 * TruncationException.
	 */
	public String getShortName()
	{
		String name = this.getClass().getName();
		int i = name.lastIndexOf(".");
		if(i > 0)
		{
			return name.substring(i+1);
		}
		else
		{
			return name;
		}
	}
}
