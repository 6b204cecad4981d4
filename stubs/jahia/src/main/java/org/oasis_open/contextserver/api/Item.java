// Stand-in for the context-server API (org.oasis_open.contextserver.api): base of items sent to the context server.
package org.oasis_open.contextserver.api;

public abstract class Item {

    private String itemId;
    private String itemType;
    private String scope;

    protected Item() {
    }

    protected Item(String itemId, String itemType) {
        this.itemId = itemId;
        this.itemType = itemType;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
