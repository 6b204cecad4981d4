/*
 * Holds the data for a new comment: the constructor fixes code, rating, subject and text and
 * assigns a fresh random id, and getters only read them back.
 */
package com.jalsarex.jahia.client.product.model;

import java.util.UUID;

public class CreateCommentModel {
    private String id;

    private String externalCode;

    /**
     * The default of 3 is always replaced by the constructor argument.
     */
    private int notation = 3;

    /**
     * Both vote counters start at zero, and no code here ever changes them.
     */
    private int useful = 0;

    private int notuseful = 0;

    private String subject;

    private String comment;

    public CreateCommentModel(String externalCode, int notation, String subject, String comment) {
        // Each instance gets a new random UUID string, so two models built from identical input
        // still have different ids.
        this.id = UUID.randomUUID().toString();
        this.externalCode = externalCode;
        this.notation = notation;
        this.subject = subject;
        this.comment = comment;
    }

    public String getExternalCode() {
        return externalCode;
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

    public int getUseful() {
        return useful;
    }

    public int getNotuseful() {
        return notuseful;
    }

    public String getId() {
        return id;
    }
}
