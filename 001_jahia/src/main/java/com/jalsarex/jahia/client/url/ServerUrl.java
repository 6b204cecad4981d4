/*
 * Base for building HTTP requests against a server. Each subclass keeps a relative path and a
 * character encoding, builds the full URL from a base address, and produces the matching
 * HttpClient request. The static helpers URL-encode query values and turn Java objects into
 * org.json values for request bodies.
 */
package com.jalsarex.jahia.client.url;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base de génération d'url.
 * 
 */
public abstract class ServerUrl
{
	protected String url;
	protected String encoding;
	public ServerUrl(String url, String encoding)
	{
		this.url = url;
		this.encoding = encoding;
	}
	
	abstract public String buildUrl(final String baseUrl);

	abstract public String getMethod();

	abstract public HttpRequestBase build(final String baseUrl) throws Exception;
	
	/**
	 * Positionne le charset dans les headers
	 * @param req Methode HTTP
	 */
	protected void setCharset(HttpRequestBase req)
	{
		// The value is always text/html, whatever the request. GET and DELETE always call this,
		// while POST and PUT call it only when they have no entity.
		req.setHeader("Content-Type", "text/html; charset="+encoding);
	}
	
	/**
	 * Encode une chaine de caractères.
	 * 
	 * @param value Valeur initiale.
	 * @param encoding Encodage
	 * @return Valeur encodé
	 */
	public static String urlEncode(String value, String encoding)
	{
		// Falls back to the raw value when encoding is null or the encoder throws, for instance on
		// an unknown charset name. For example, "a b&c" with UTF-8 gives "a+b%26c".
		String sEncode = value;
		if (encoding != null && value != null)
		{
			try
			{
				sEncode = URLEncoder.encode(value, encoding);
			}
			catch (Exception ex)
			{
				sEncode = value;
			}
		}
		return sEncode;
	}
	
	/**
	 * Transforme un objet en JSon.
	 * 
	 * @param model Modele.
	 * @return Valeur en JSon. Type java.
	 */
	protected static Object transformeAsJson(Object model)
	{
		// Works recursively. A Calendar becomes a UTC yyyy-MM-dd'T'HH:mm:ss'Z' string, arrays and
		// Lists become a JSONArray, and types accepted by isPrimitive pass through. Anything else
		// is read through its public no-argument getters into a JSONObject, and null gives null.
		if (model!=null)
		{
			Class klass = model.getClass();
			if (Calendar.class.isAssignableFrom(klass))
				return DateFormatUtils.formatUTC(((Calendar)model).getTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
			if (klass.isArray())
			{
				Object[] array = (Object[])model;
				JSONArray json = new JSONArray();
				for (int i= 0; i<array.length; i++)
				{
					json.put(transformeAsJson(array[i]));
				}
				return json;
			}
			else if (List.class.isAssignableFrom(klass))
			{
				List list = (List)model;
				JSONArray json = new JSONArray();
				for (Object v : list)
				{
					json.put(transformeAsJson(v));
				}
				return json;
			}
			else if (isPrimitive(klass))
			{
				return model;
			}
			else
			{
				JSONObject json = new JSONObject();
				Method[] methods = klass.getMethods();
				for (int i=0; i<methods.length; i++)
				{
					try
					{
						Method method = methods[i];
						String name = method.getName();
						String key = "";
						if (name.startsWith("get"))
							key = name.substring(3);
						else if (name.startsWith("is"))
							key = name.substring(2);
						// Keys come from getter names: getName gives "name", isActive gives
						// "active" and getX gives "x". getClass is excluded, and a method named
						// "issue" yields "sue", whose lowercase start makes it skipped.
						if (("Class".equals(key))==false && key.length()>0 && Character.isUpperCase(key.charAt(0)) && method.getParameterTypes().length==0)
						{
							// Acronym-like keys (e.g. "URL") keep their case
							if (key.length()==1)
								key = key.toLowerCase();
							else if (!Character.isUpperCase(key.charAt(1)))
								key = key.substring(0, 1).toLowerCase() + key.substring(1);
							// Null property values are left out, and an exception from any getter
							// silently skips that property.
							Object v = method.invoke(model, (Object[])null);
							if (v!=null)
								json.put(key, transformeAsJson(v));
						}
					}
					catch (Exception ex)
					{
					}
				}
				return json;
			}
		}
		return null;
	}
	
	/**
	 * Other types, such as Short, Character or BigDecimal, are not listed here and go through the
	 * getter path instead.
	 */
	protected static boolean isPrimitive(Class klass)
	{
		return klass.isPrimitive() ||
		    Boolean.class.isAssignableFrom(klass) ||
		        Integer.class.isAssignableFrom(klass) ||
		            Long.class.isAssignableFrom(klass) ||
		                Float.class.isAssignableFrom(klass) ||
		                    Double.class.isAssignableFrom(klass) ||
		                        String.class.isAssignableFrom(klass);
	}
	
}
