/*
 * Collects a request body for the HTTP methods that send one, on top of the query parameters
 * handled by the parent. Callers either add form fields or set one object to be serialized as
 * JSON. buildEntity then turns whichever was given into an HttpEntity encoded with the shared
 * encoding field.
 */
package com.jalsarex.jahia.client.url;

import com.jalsarex.jahia.util.CFUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Méthode ayant des parametres d'url et qui contient une entité.
 * 
 */
public abstract class AbstractServerUrlWithEntity extends AbstractServerUrlWithParams
{
	/**
	 * Form fields are kept in insertion order, and a name added twice is sent twice.
	 */
	protected List<NameValuePair> formParams = new ArrayList<NameValuePair>();
	protected Object jsonObject = null;
	
	public AbstractServerUrlWithEntity(String url, String encoding)
	{
		super(url, encoding);
	}

	/**
	 * A non-null jsonObject wins and formParams are then ignored. With neither set it returns
	 * null, which the POST and PUT builders take to mean no body.
	 */
	protected HttpEntity buildEntity() throws Exception
	{
		if (jsonObject==null)
		{
			if (formParams.size()>0)
				return new UrlEncodedFormEntity(formParams, encoding);
		}
		else
		{
			String content = transformeAsJson(jsonObject).toString();
			StringEntity entity = new StringEntity(content, encoding);
			entity.setContentType("application/json");
			return entity;
		}
		return null;
	}
	
	public void setJsonObject(Object jsonObject)
	{
		this.jsonObject = jsonObject;
	}

	public void addFormParam(String name, int value) 
	{
		addFormParam(name, String.valueOf(value));
	}

	public void addFormParam(String name, long value)
	{
		addFormParam(name, String.valueOf(value));
	}
	public void addFormParam(String name, Long value)
	{
		if (value != null)
			addFormParam(name, String.valueOf(value));
	}
	
	public void addFormParam(String name, boolean value)
	{
		addFormParam(name, String.valueOf(value));
	}
	public void addFormParam(String name, Boolean value)
	{
		if (value != null)
			addFormParam(name, String.valueOf(value));
	}

	public void addFormParam(String name, double value)
	{
		addFormParam(name, String.valueOf(value));
	}
	
	public void addFormParam(String name, Calendar value, String pattern)
	{
		if (value != null)
			addFormParam(name, CFUtil.formatCalendar(value, pattern));
	}
	
	/**
	 * Only null is skipped here, so an empty string is still sent, unlike addParam, which drops
	 * blank values.
	 */
	public void addFormParam(String name, String value)
	{
		if (value != null)
			formParams.add(new BasicNameValuePair(name, value));
	}
}
