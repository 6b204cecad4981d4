package com.jalsarex.jahia.client.cart.exception;

/**
 * Checked exception whose message is a key; the args fill the placeholders of its text.
 */
public class AddItemToCartException extends Exception {

  private static final long serialVersionUID = 3871405916720651822L;

  private Object[] args;

  public AddItemToCartException(String msg, Object... args) {
    super(msg);
    this.args = args;
  }

  public Object[] getArgs() {
    return args;
  }
}
