/*
 * Signals an international shipping problem as a JSONException, so JSONException handlers also
 * catch it, and takes no arguments.
 */
package com.jalsarex.jahia.client.cart.exception;

import org.json.JSONException;

public class InternationalShippingException extends JSONException {
  private static final long serialVersionUID = -3147195068619509288L;

  public InternationalShippingException() {
    super("");
  }
}
