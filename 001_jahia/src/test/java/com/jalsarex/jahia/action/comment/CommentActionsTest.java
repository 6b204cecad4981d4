/*
 * Tests the comment actions on product 101 against two stores: the store server's comment list,
 * read through the comment helper, and the JCR node under the product. A visitor becomes known to
 * the store by adding an item to the cart. An unknown visitor's post leaves a formError attribute
 * in the session and creates no comment. Rating the same comment twice, or editing another
 * author's comment, fails with an exception whose message names the server's refusal.
 */
package com.jalsarex.jahia.action.comment;

import static com.jalsarex.jahia.action.StoreVisit.STORE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.jalsarex.jahia.action.StoreVisit;
import com.jalsarex.jahia.client.product.ProductClient;
import com.jalsarex.jahia.client.product.exception.NoteCommentException;
import com.jalsarex.jahia.client.product.exception.UpdateCommentException;
import com.jalsarex.jahia.factory.MountedSite;
import com.jalsarex.jahia.json.JsonSource;


import org.junit.Test;

public class CommentActionsTest {

    private static final String PRODUCT = STORE + "/products/101";

    private final StoreVisit visit = new StoreVisit();

    /** subject|comment|notation|useful|notuseful of the comment as the store server lists it, or null. */
    private String comment(final String code) throws Exception {
        // The comment is matched on externalCode, which the tests show is derived from the first
        // title: "Great fit" becomes great-fit.
        return visit.inRequest(PRODUCT, () -> {
            JsonSource list = ProductClient.getComments(MountedSite.store(), "101");
            for (int i = 0; i < list.size(); i++) {
                JsonSource c = list.get(i);
                if (c.get("externalCode").getString().equals(code)) {
                    return c.get("subject").getString() + "|" + c.get("comment").getString() + "|" + c.get("notation").getString()
                            + "|" + c.get("useful").getString() + "|" + c.get("notuseful").getString();
                }
            }
            // Null means the server lists no comment with that code, and the tests use this to
            // prove a post was refused or a delete worked.
            return null;
        });
    }

    /** A visitor the store knows (it has a cart). */
    private static StoreVisit known(StoreVisit visit) throws Exception {
        // Adding a SKU gives the visitor a cart, and that makes the store accept their comments.
        visit.post("addItemToCart", PRODUCT + "/skus/1003", "quantity", "1");
        return visit;
    }

    @Test
    public void postEditRateAndDeleteComment() throws Exception {
        known(visit).post("addStoreComment", PRODUCT, "jcr:title", "Great fit", "content", "Soft linen", "notation", "5");
        // A null formError means the post was accepted.
        assertNull(visit.session().getAttribute("formError"));
        assertEquals("Great fit|Soft linen|5|0|0", comment("great-fit"));

        // The author edits through the comment's node path, and the useful and notuseful counts
        // stay at 0.
        visit.post("updateComment", PRODUCT + "/comments/great-fit", "jcr:title", "Good fit", "content", "Soft", "notation", "4");
        assertEquals("Good fit|Soft|4|0|0", comment("great-fit"));

        // A second known visitor votes useful, and the author's post without the useful parameter
        // counts as not useful, giving 1 and 1.
        known(new StoreVisit()).post("noteComment", PRODUCT + "/comments/great-fit", "useful", "on");
        visit.post("noteComment", PRODUCT + "/comments/great-fit");
        assertEquals("Good fit|Soft|4|1|1", comment("great-fit"));
        try {
            // The same visitor voting again is refused, so the counts cannot grow twice.
            visit.post("noteComment", PRODUCT + "/comments/great-fit", "useful", "on");
            fail();
        } catch (NoteCommentException e) {
            assertEquals("AlreadyNotedException", e.getMessage());
        }

        visit.post("deleteComment", PRODUCT + "/comments/great-fit");
        assertNull(comment("great-fit"));
        // Deleting removes the comment from the server and its node from the repository.
        assertFalse(MountedSite.session().itemExists(PRODUCT + "/comments/great-fit"));
    }

    @Test
    public void onlyKnownVisitorsPostAndOnlyTheAuthorEdits() throws Exception {
        // This visitor has no cart yet, so the post is refused.
        visit.post("addStoreComment", PRODUCT, "jcr:title", "Anonymous", "content", "x", "notation", "1");
        assertEquals("Please log in to post a comment.", visit.session().getAttribute("formError"));
        assertNull(comment("anonymous"));

        try {
            // Comment c101-1 belongs to another author, so even a known visitor cannot edit it.
            known(visit).post("updateComment", PRODUCT + "/comments/c101-1", "jcr:title", "Mine now", "content", "x", "notation", "1");
            fail();
        } catch (UpdateCommentException e) {
            assertEquals("NotAuthorizedException", e.getMessage());
        }
        // The first field of the helper's answer is the subject, and it still holds the original
        // title.
        assertEquals("Nice shirt", comment("c101-1").split("\\|")[0]);
    }
}
