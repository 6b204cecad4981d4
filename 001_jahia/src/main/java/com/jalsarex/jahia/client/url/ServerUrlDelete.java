/*
 * Produces an HTTP DELETE for the URL built from the path and the collected query parameters. It
 * carries no body, so only the charset Content-Type header is set.
 */
package com.jalsarex.jahia.client.url;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Generation d'une url en DELETE.
 * 
 */
public class ServerUrlDelete extends AbstractServerUrlWithParams
{
	public ServerUrlDelete(String url, String encoding)
	{
		super(url, encoding);
	}

	@Override
	public String getMethod()
	{
		return "Delete";
	}

	@Override
	public HttpRequestBase build(String baseUrl) throws Exception 
	{
		HttpRequestBase delete = new HttpDelete(this.buildUrl(baseUrl));
		setCharset(delete);
		return delete;
	}

}
