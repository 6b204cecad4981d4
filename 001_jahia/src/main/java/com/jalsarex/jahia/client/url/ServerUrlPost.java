/*
 * Produces an HTTP POST whose URL carries the query parameters and whose body comes from
 * buildEntity. When neither JSON nor form fields were given, the request has no body and gets the
 * charset header instead.
 */
package com.jalsarex.jahia.client.url;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Generation d'une url en POST.
 * 
 */
public class ServerUrlPost extends AbstractServerUrlWithEntity
{
	public ServerUrlPost(String url, String encoding)
	{
		super(url, encoding);
	}

	@Override
	public String getMethod()
	{
		return "Post";
	}

	@Override
	public HttpRequestBase build(String baseUrl) throws Exception 
	{
		HttpPost post = new HttpPost(this.buildUrl(baseUrl));
		HttpEntity entity = buildEntity();
		if (entity != null)
			post.setEntity(entity);
		else
			setCharset(post);
		return post;
	}

}
