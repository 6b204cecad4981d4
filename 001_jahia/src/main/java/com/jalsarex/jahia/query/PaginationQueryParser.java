package com.jalsarex.jahia.query;

import com.jalsarex.jahia.client.url.ServerUrlGet;

public abstract class PaginationQueryParser extends QueryParser {

    /**
     * Offset is ignored unless a limit above zero is set. The page index is derived by integer
     * division, e.g. limit 20 and offset 45 give pageOffset 2.
     */
    public void addToServerUrl(ServerUrlGet url) {
        if (limit != null) {
            url.addParam("maxItemPerPage", limit);
            if (offset != null && limit > 0) {
                url.addParam("pageOffset", offset / limit);
            }
        }
    }

}
