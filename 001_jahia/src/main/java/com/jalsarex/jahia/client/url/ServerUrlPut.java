/*
 * Builds an HTTP PUT the same way as POST: query parameters in the URL and the JSON or form entity
 * as the body. The charset header is set only when there is no entity.
 */
package com.jalsarex.jahia.client.url;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Generation d'une url en PUT.
 * 
 */
public class ServerUrlPut extends AbstractServerUrlWithEntity
{
	public ServerUrlPut(String url, String encoding)
	{
		super(url, encoding);
	}

	@Override
	public String getMethod()
	{
		return "Put";
	}

	@Override
	public HttpRequestBase build(String baseUrl) throws Exception 
	{
		HttpPut put = new HttpPut(this.buildUrl(baseUrl));
		HttpEntity entity = buildEntity();
		if (entity != null)
			put.setEntity(entity);
		else
			setCharset(put);
		return put;
	}
}
