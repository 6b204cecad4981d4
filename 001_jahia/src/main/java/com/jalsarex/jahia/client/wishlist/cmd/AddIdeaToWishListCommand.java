/*
 * Holds an idea text and an owner email, both fixed by the constructor and readable only through
 * getters.
 */
package com.jalsarex.jahia.client.wishlist.cmd;

public class AddIdeaToWishListCommand {
    private String idea;
    private String owner_email;

    public AddIdeaToWishListCommand(String idea, String owner_email) {
        this.idea = idea;
        this.owner_email = owner_email;
    }

    public String getIdea() {
        return idea;
    }

    public String getOwner_email() {
        return owner_email;
    }
}
