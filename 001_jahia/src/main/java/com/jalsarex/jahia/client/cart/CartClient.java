/*
 * Wraps the store server's cart endpoints as static calls: each one builds a URL on the given
 * StoreClient, invokes it and translates the outcome. The cart and cart-item calls first read
 * ShippingInfo from CFRequestContext and send its country and state as query parameters, so that
 * context must hold shipping info beforehand. On the mutating calls, the server's JSON error
 * "type" field maps to a short message key on the method's own exception. A null result, an
 * unrecognised type or an unparseable body falls back to "unknown". The payment calls instead post
 * a request object as the JSON body, with no shipping parameters.
 */
package com.jalsarex.jahia.client.cart;

import com.jalsarex.jahia.client.ServerResult;
import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.cart.cmd.AddItemToCartCommand;
import com.jalsarex.jahia.client.cart.cmd.CancelPaymentRequest;
import com.jalsarex.jahia.client.cart.cmd.CommitPaymentRequest;
import com.jalsarex.jahia.client.cart.cmd.PreparePaymentRequest;
import com.jalsarex.jahia.client.cart.exception.AddCouponException;
import com.jalsarex.jahia.client.cart.exception.AddItemToCartException;
import com.jalsarex.jahia.client.cart.exception.CancelException;
import com.jalsarex.jahia.client.cart.exception.CommitException;
import com.jalsarex.jahia.client.cart.exception.InternationalShippingException;
import com.jalsarex.jahia.client.cart.exception.PrepareBeforePaymentException;
import com.jalsarex.jahia.client.cart.exception.RemoveCartItemException;
import com.jalsarex.jahia.client.cart.exception.RemoveCouponException;
import com.jalsarex.jahia.client.cart.exception.UpdateCartItemException;
import com.jalsarex.jahia.client.url.ServerUrlDelete;
import com.jalsarex.jahia.client.url.ServerUrlGet;
import com.jalsarex.jahia.client.url.ServerUrlPost;
import com.jalsarex.jahia.client.url.ServerUrlPut;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.model.ShippingInfo;
import com.jalsarex.jahia.model.TransactionInfos;
import com.jalsarex.jahia.model.UpdateCartItemModel;
import com.jalsarex.jahia.util.CFRequestContext;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CartClient {
	private static final Logger logger = LoggerFactory
			.getLogger(CartClient.class);

	/**
	 * Returns the raw ServerResult whether or not it succeeded, so callers can inspect the status
	 * themselves. The ShippingInfo getters are called with no null check, so it must be present.
	 */
	public static ServerResult getCartForInitTracking(StoreClient client) {
		ShippingInfo shippingInfo = CFRequestContext.getShippingInfo();
		ServerUrlGet url = client.initUrlGet("/cart");
		url.addParam("country", shippingInfo.getCountry());
		url.addParam("state", shippingInfo.getState());
		return client.invoke(url);
	}

	/**
	 * Returns the cart object on success and null on any failure status, and a JSONException from
	 * parsing propagates.
	 */
	public static JsonSource getCart(StoreClient client) throws JSONException {
		ServerResult result = getCartForInitTracking(client);
		if (result.isSuccess()) {
			return result.getResultAsObject();
		}
		return null;
	}

	/**
	 * Returns normally only on success, and every other path throws AddItemToCartException keyed
	 * by a message string.
	 */
	public static void addItemToCart(StoreClient client, AddItemToCartCommand cmd)
			throws AddItemToCartException {
		ShippingInfo shippingInfo = CFRequestContext.getShippingInfo();
		ServerUrlPost url = client.initUrlPost("/cart/items");
		url.addParam("country", shippingInfo.getCountry());
		url.addParam("state", shippingInfo.getState());
        url.setJsonObject(cmd);
        ServerResult result = client.invoke(url);
		// A null result skips error parsing and goes straight to the generic unknown throw.
		if (result != null) {
			if (result.isSuccess()) {
				return;
			}
			else {
				try {
					JsonSource err = result.getResultAsObject();
					String type = err.get("type").getString();
					if ("MinMaxQuantityException".equals(type)) {
						String msg = err.get("error").getString();
						// error is built like : min|max
						String[] minMax = msg.split("\\|");
						throw new AddItemToCartException("bad.quantity", minMax);
					}
					else if ("DateIsNullException".equals(type)) {
						throw new AddItemToCartException("date.is.null");
					}
					else if ("UnsaleableDateException".equals(type)) {
						throw new AddItemToCartException("unsaleable.date");
					}
					else if ("NotEnoughRegisteredCartItemException".equals(type)) {
						// The requested quantity from the command is passed along as the message
						// argument.
						throw new AddItemToCartException("not.enough.registeredCartItem", cmd.getQuantity());
					}
					else if ("InsufficientStockCartItemException".equals(type)) {
						throw new AddItemToCartException("stock");
					}
				}
				catch (JSONException ex) {
					logger.error("Unabled to add item to cart", ex);
				}
			}
		}
		// Catch-all for a null result, an unrecognised error type or a body that failed to parse.
		throw new AddItemToCartException("unknown");
	}

	/**
	 * Uses the same flow as addItemToCart but with PUT, and only insufficient stock maps to a
	 * specific key.
	 */
	public static void updateCartItem(StoreClient client, String cartItemId, UpdateCartItemModel model)
			throws UpdateCartItemException {
		ShippingInfo shippingInfo = CFRequestContext.getShippingInfo();
		ServerUrlPut url = client.initUrlPut("/cart/item/" + cartItemId);
		url.addParam("country", shippingInfo.getCountry());
		url.addParam("state", shippingInfo.getState());
        url.setJsonObject(model);
		ServerResult result = client.invoke(url);
		if (result != null) {
			if (result.isSuccess()) {
				return;
			}
			else {
				try {
					JsonSource err = result.getResultAsObject();
					String type = err.get("type").getString();
					if ("InsufficientStockCartItemException".equals(type)) {
						throw new UpdateCartItemException("stock");
					}
				} catch (JSONException ex) {
					logger.error("Unabled to update item to cart", ex);
				}
			}
		}
		throw new UpdateCartItemException("unknown");
	}

	/**
	 * Error bodies are never inspected, so any null or non-success result throws the unknown key.
	 */
	public static void removeCartItem(StoreClient client, String cartItemId)
			throws RemoveCartItemException, JSONException {
		ShippingInfo shippingInfo = CFRequestContext.getShippingInfo();
		ServerUrlDelete url = client.initUrlDelete("/cart/item/" + cartItemId);
		url.addParam("country", shippingInfo.getCountry());
		url.addParam("state", shippingInfo.getState());
		ServerResult result = client.invoke(url);
		if (result != null) {
			if (result.isSuccess()) {
				return;
			}
		}
		throw new RemoveCartItemException("unknown");
	}

	/**
	 * Maps four error types to keys (not found, duplicate, cart-item stock and coupon stock), and
	 * anything else ends as unknown.
	 */
	public static void addCoupon(StoreClient client, String code) throws AddCouponException {
		ShippingInfo shippingInfo = CFRequestContext.getShippingInfo();
		ServerUrlPost url = client.initUrlPost("/cart/coupons/" + code);
		url.addParam("country", shippingInfo.getCountry());
		url.addParam("state", shippingInfo.getState());
		ServerResult result = client.invoke(url);
		if (result != null) {
			if (result.isSuccess()) {
				return;
			}
			else {
				try {
					JsonSource err = result.getResultAsObject();
					String type = err.get("type").getString();
					if ("NotFoundException".equals(type)) {
						throw new AddCouponException("not.found");
					}
					else if ("DuplicateException".equals(type)) {
						throw new AddCouponException("duplicate");
					}
					else if ("InsufficientStockCartItemException".equals(type)) {
						throw new AddCouponException("stock");
					}
					else if ("InsufficientStockCouponException".equals(type)) {
						throw new AddCouponException("coupon.stock");
					}
				} catch (JSONException ex) {
					logger.error("Unabled to add coupon to cart", ex);
				}
			}
		}
		throw new AddCouponException("unknown");
	}

	/**
	 * Deletes with the same shipping parameters, and no server error types are distinguished.
	 */
	public static void removeCoupon(StoreClient client, String code)
			throws RemoveCouponException {
		ShippingInfo shippingInfo = CFRequestContext.getShippingInfo();
		ServerUrlDelete url = client.initUrlDelete("/cart/coupons/" + code);
		url.addParam("country", shippingInfo.getCountry());
		url.addParam("state", shippingInfo.getState());
		ServerResult result = client.invoke(url);
		if (result != null) {
			if (result.isSuccess()) {
				return;
			}
		}
		throw new RemoveCouponException("unknown");
	}

	/**
	 * Sends no country or state, and returns the server's JSON object on success.
	 */
	public static JsonSource prepareCartBeforePayment(StoreClient client, PreparePaymentRequest request)
			throws PrepareBeforePaymentException {
		ServerUrlPost url = client.initUrlPost("/cart/payment/prepare");
		url.setJsonObject(request);
		ServerResult result = client.invoke(url);
		if (result != null) {
			if (result.isSuccess()) {
				// If the success body cannot be parsed, the error is logged and the method still
				// throws unknown instead of returning.
				try {
					return result.getResultAsObject();
				} catch (JSONException ex) {
					logger.error("Unabled to prepare cart before payment", ex);
				}
			}
			else {
				// Only InsufficientStockException, not the cart-item variant, maps to the stock
				// key, and parse failures print to standard error.
				String errorType = null;
				try {
					errorType = result.getResultAsObject().get("type").getString();
					if ("InsufficientStockException".equals(errorType)) {
						throw new PrepareBeforePaymentException("stock");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		throw new PrepareBeforePaymentException("unknown");
	}

	/**
	 * Links the cart to a payment transaction. It shares CommitException with commitCart, so
	 * callers cannot tell the two failures apart by type.
	 */
	public static void linkToTransaction(StoreClient client, CommitPaymentRequest request)
			throws CommitException {
		ServerUrlPost url = client.initUrlPost("/cart/payment/linkToTransaction");
		url.setJsonObject(request);
		ServerResult result = client.invoke(url);
		if (result != null) {
			if (result.isSuccess()) {
				return;
			}
		}
		throw new CommitException("unknown");
	}

	/**
	 * Commits the cart for the described payment, and any null or failed result throws unknown.
	 */
	public static void commitCart(StoreClient client, CommitPaymentRequest request)
			throws CommitException {
		ServerUrlPost url = client.initUrlPost("/cart/payment/commit");
		url.setJsonObject(request);
		ServerResult result = client.invoke(url);
		if (result != null) {
			if (result.isSuccess()) {
				return;
			}
		}
		throw new CommitException("unknown");
	}

	/**
	 * Cancels the payment, and as with commit the server's error detail is discarded.
	 */
	public static void cancelCart(StoreClient client, CancelPaymentRequest request)
			throws CancelException {
		ServerUrlPost url = client.initUrlPost("/cart/payment/cancel");
		url.setJsonObject(request);
		ServerResult result = client.invoke(url);
		if (result != null) {
			if (result.isSuccess()) {
				return;
			}
		}
		throw new CancelException("unknown");
	}

	/**
	 * Requires TransactionInfos in the request context, and without it no request is sent and null
	 * is returned.
	 */
	public static JsonSource getListShippingPrice(StoreClient client) throws JSONException,
			InternationalShippingException {
		ServerUrlGet url = client.initUrlGet("/cart/list-shipping-prices");
		TransactionInfos transactionInfos = CFRequestContext.getTransactionInfos();
		if (transactionInfos != null) {
			url.addParam("cartProvider", transactionInfos.getCartProvider());
			url.addParam("cartKeys", transactionInfos.getCartKeys());
			ServerResult result = client.invoke(url);
			if (result != null && result.isSuccess()) {
				// Success is parsed as a JSON array, unlike the object returned by the other
				// getters here.
				return result.getResultAsArray();
			}
			else if (result != null) {
				// A parse error here propagates as JSONException, and only
				// ShippingInternationalUnauthorized becomes a typed exception.
				JsonSource err = result.getResultAsObject();
				String type = err.get("type").getString();
				if ("ShippingInternationalUnauthorized".equals(type)) {
					throw new InternationalShippingException();
				}
			}
		}
		// Reached when transaction info is missing, the result is null, or the error type is
		// unrecognised.
		return null;
	}

}
