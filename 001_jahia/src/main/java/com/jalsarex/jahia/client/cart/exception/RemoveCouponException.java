/*
 * Reports a failed coupon removal as a RepositoryException that carries the caller's message.
 */
package com.jalsarex.jahia.client.cart.exception;

import javax.jcr.RepositoryException;

public class RemoveCouponException extends RepositoryException {
  private static final long serialVersionUID = -1564530670006092794L;

  public RemoveCouponException(String msg) {
    super(msg);
  }
}
