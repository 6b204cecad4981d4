/*
 * Reports a failed cart item removal as a RepositoryException that carries the caller's message.
 */
package com.jalsarex.jahia.client.cart.exception;

import javax.jcr.RepositoryException;

public class RemoveCartItemException extends RepositoryException {

  private static final long serialVersionUID = -9152271918263435353L;

  public RemoveCartItemException(String msg) {
    super(msg);
  }
}
