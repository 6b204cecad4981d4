/*
 * Accumulates query parameters as already-encoded name=value strings and appends them to the path
 * when the URL is built. GET and DELETE inherit it directly, and POST and PUT inherit it through
 * the entity layer.
 */
package com.jalsarex.jahia.client.url;

import com.jalsarex.jahia.util.CFUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Méthode ayant des parametres d'url.
 * 
 */
public abstract class AbstractServerUrlWithParams extends ServerUrl
{
	protected List<String> params = new ArrayList<String>();
	
	public AbstractServerUrlWithParams(String url, String encoding)
	{
		super(url, encoding);
	}

	@Override
	public String buildUrl(String baseUrl)
	{
		String r = baseUrl + this.url;
		if (params.size()>0)
			r += "?" + StringUtils.join(params, "&");
		return r;
	}
	
	public void addParam(String name, int value) 
	{
		addParam(name, String.valueOf(value));
	}

	public void addParam(String name, long value)
	{
		addParam(name, String.valueOf(value));
	}
	public void addParam(String name, Long value)
	{
		if (value != null)
			addParam(name, String.valueOf(value));
	}
	
	public void addParam(String name, boolean value)
	{
		addParam(name, String.valueOf(value));
	}
	public void addParam(String name, Boolean value)
	{
		if (value != null)
			addParam(name, String.valueOf(value));
	}

	public void addParam(String name, double value)
	{
		addParam(name, String.valueOf(value));
	}
	
	public void addParam(String name, Calendar value, String pattern)
	{
		if (value != null)
			addParam(name, CFUtil.formatCalendar(value, pattern));
	}
	
	/**
	 * Null, empty or whitespace-only values are dropped. The value is URL-encoded, but the name is
	 * inserted as given.
	 */
	public void addParam(String name, String value)
	{
		if (StringUtils.isNotBlank(value))
			params.add(name + "=" + urlEncode(value, encoding));
	}
}
