/*
 * Wraps a single int note set at construction and read back through getNote.
 */
package com.jalsarex.jahia.client.product.model;

public class NoteCommentModel {
    private int note;

    public NoteCommentModel(int note) {
        this.note = note;
    }

    public int getNote() {
        return note;
    }
}
