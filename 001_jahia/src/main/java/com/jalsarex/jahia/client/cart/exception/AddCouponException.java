/*
 * Reports a failed coupon addition as a RepositoryException that carries the caller's message.
 */
package com.jalsarex.jahia.client.cart.exception;

import javax.jcr.RepositoryException;

public class AddCouponException extends RepositoryException {

  private static final long serialVersionUID = 7222990815855569629L;

  public AddCouponException(String msg) {
    super(msg);
  }
}
