/*
 * Checked exception for a cancellation failure, carrying only the caller's message.
 */
package com.jalsarex.jahia.client.cart.exception;

public class CancelException extends Exception {

  private static final long serialVersionUID = -5166016059077322063L;

  public CancelException(String msg) {
    super(msg);
  }
}
