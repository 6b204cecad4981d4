/*
 * Checked exception for a failure while preparing before payment, holding the caller's message.
 */
package com.jalsarex.jahia.client.cart.exception;

public class PrepareBeforePaymentException extends Exception {
  private static final long serialVersionUID = -3147195068619509288L;

  public PrepareBeforePaymentException(String msg) {
    super(msg);
  }
}
