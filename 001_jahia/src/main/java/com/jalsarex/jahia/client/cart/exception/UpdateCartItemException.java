/*
 * Reports a failed cart item update as a RepositoryException that carries the caller's message,
 * unchanged.
 */
package com.jalsarex.jahia.client.cart.exception;

import javax.jcr.RepositoryException;

public class UpdateCartItemException extends RepositoryException {

  private static final long serialVersionUID = -4663544896413139325L;

  public UpdateCartItemException(String msg) {
    super(msg);
  }

}
