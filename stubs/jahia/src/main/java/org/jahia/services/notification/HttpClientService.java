// Stand-in for the host CMS API: HTTP client service (real GET with httpclient 4.3).
package org.jahia.services.notification;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientService {

    private static final Logger logger = LoggerFactory.getLogger(HttpClientService.class);

    public String executeGet(String url) {
        CloseableHttpClient client = HttpClients.createDefault();
        try {
            CloseableHttpResponse response = client.execute(new HttpGet(url));
            try {
                int status = response.getStatusLine().getStatusCode();
                String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
                if (status != 200) {
                    logger.warn("GET " + url + " answered " + status);
                    return null;
                }
                return body;
            } finally {
                response.close();
            }
        } catch (IOException e) {
            logger.warn("GET " + url + " failed: " + e.getMessage());
            return null;
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                logger.debug(e.getMessage(), e);
            }
        }
    }
}
