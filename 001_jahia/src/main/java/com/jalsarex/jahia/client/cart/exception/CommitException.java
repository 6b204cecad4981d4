/*
 * Checked exception for a commit failure, carrying only the caller's message.
 */
package com.jalsarex.jahia.client.cart.exception;

public class CommitException extends Exception {

  private static final long serialVersionUID = -2081281026456266383L;

  public CommitException(String msg) {
    super(msg);
  }
}
