/*
 * Produces an HTTP GET for the URL built from the path and the collected query parameters, with
 * the charset Content-Type header set and no body.
 */
package com.jalsarex.jahia.client.url;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Generation d'une url en GET.
 * 
 */
public class ServerUrlGet extends AbstractServerUrlWithParams
{
	public ServerUrlGet(String url, String encoding)
	{
		super(url, encoding);
	}

	@Override
	public String getMethod()
	{
		return "Get";
	}

	@Override
	public HttpRequestBase build(String baseUrl) throws Exception 
	{
		HttpRequestBase get = new HttpGet(this.buildUrl(baseUrl));
		setCharset(get);
		return get;
	}

}
