/*
 * Carries the new rating, subject and text for editing a comment; unlike the create model it has
 * no id, code or vote counters.
 */
package com.jalsarex.jahia.client.product.model;

public class UpdateCommentModel {
    /**
     * The default of 3 is always overwritten by the constructor.
     */
    private int notation = 3;

    private String subject;

    private String comment;

    public UpdateCommentModel(int notation, String subject, String comment) {
        this.notation = notation;
        this.subject = subject;
        this.comment = comment;
    }

    public int getNotation() {
        return notation;
    }

    public String getSubject() {
        return subject;
    }

    public String getComment() {
        return comment;
    }
}
