/*
 * Drives the checkout web flow: it prepares the cart and its amount, chooses a shipping price,
 * opens a payment transaction, then verifies the payment and either commits or cancels the cart.
 * Steps share state through the request-scoped CFRequestContext (shipping info and transaction
 * infos) and through the shared PaymentModel, so initWebflow must run before initPayment and
 * verifyPayment, which read the shipping country it stores. Each successful preparation deducts
 * the prepared quantities from the cached product stock and stores the transaction infos. A later
 * re-preparation, cancel or failed verification first gives that stock back, while a successful
 * commit only clears the infos. Errors become message codes on the MessageContext, and the public
 * flow methods return outcome strings.
 */
package com.jalsarex.jahia.webflow.handler;

import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.account.AccountClient;
import com.jalsarex.jahia.client.account.exception.GetActiveCountryStateException;
import com.jalsarex.jahia.client.backoffice.exception.InitTransactionException;
import com.jalsarex.jahia.client.backoffice.exception.SelectShippingException;
import com.jalsarex.jahia.client.backoffice.exception.VerifyPaymentException;
import com.jalsarex.jahia.client.cart.CartClient;
import com.jalsarex.jahia.client.cart.cmd.CancelPaymentRequest;
import com.jalsarex.jahia.client.cart.cmd.CommitPaymentRequest;
import com.jalsarex.jahia.client.cart.cmd.PreparePaymentRequest;
import com.jalsarex.jahia.client.cart.exception.CancelException;
import com.jalsarex.jahia.client.cart.exception.CommitException;
import com.jalsarex.jahia.client.cart.exception.InternationalShippingException;
import com.jalsarex.jahia.client.cart.exception.PrepareBeforePaymentException;
import com.jalsarex.jahia.client.transaction.TransactionClient;
import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.datasource.store.ProductExternalSubDataSource;
import com.jalsarex.jahia.event.PurchaseEvent;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.model.ActiveCountryStateShipping;
import com.jalsarex.jahia.model.ShippingInfo;
import com.jalsarex.jahia.model.TransactionInfos;
import com.jalsarex.jahia.model.UserInfos;
import com.jalsarex.jahia.util.CFFunctions;
import com.jalsarex.jahia.util.CFRequestContext;
import com.jalsarex.jahia.webflow.MessageBuilder;
import com.jalsarex.jahia.webflow.model.checkout.PaymentModel;
import com.jalsarex.jahia.webflow.model.checkout.SelectShippingPriceModel;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.jahia.services.SpringContextSingleton;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.URLGenerator;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.binding.message.MessageContext;
import org.springframework.webflow.context.ExternalContext;

public class CheckoutHandler extends AbstractJahiaHandler {

	/**
	 * Cache of external product data whose per-SKU stock is adjusted as carts are prepared and
	 * released. Spring injects it, or the setter below sets it when the handler is wired by hand.
	 */
	@Autowired
	protected transient ProductExternalSubDataSource productExternalDS;

	public void setProductExternalDS(ProductExternalSubDataSource productExternalDS) {
		this.productExternalDS = productExternalDS;
	}

	/**
	 * Init entry point for checkout flow
	 */
	public String initWebflow(final ExternalContext externalContext, final MessageContext messageContext,
			final PaymentModel model) {

		RenderContext renderContext = getRenderContext(externalContext);

		UserInfos userInfos = null;
		String shippingAddressListPath = null;

		try {
			// Reset to 0 first, so any early exit, or an edit-mode render, leaves a zero amount
			// that selectPriceMode treats as an error.
			model.setCartAmount(0);

			// In edit mode nothing is computed and the method returns "edit" below.
			if (renderContext.isLiveMode() || renderContext.isPreviewMode()) {

				JCRSessionWrapper session = renderContext.getMainResource().getNode().getSession();
				userInfos = CFRequestContext.getConnectedUserInfos();
				if (userInfos != null) {
					// The user's shipping addresses live under the pay mount point. For example,
					// uuid "u1" gives mount point + "/users/u1/shippingAddress", and checkout only
					// proceeds when that node exists.
					shippingAddressListPath = CFFunctions.getPayMountPoint(renderContext) + "/users/"
							+ userInfos.getUuid() + "/shippingAddress";
				} else {
					// User is not connected
					messageContext.addMessage(new MessageBuilder()
							.code("checkout.calculate.transition.error.amount.zero").error());
				}

				// When the user is null this condition fails and the else-if below adds another
				// message, so an unconnected user gets both the amount-zero code and the
				// connected-user code. Releasing before preparing keeps an earlier reservation
				// from being deducted a second time.
				if (userInfos != null && session.nodeExists(shippingAddressListPath)) {
					// Reset transaction infos, giving back the stock an earlier preparation took
					releaseCartItemsStock(renderContext);

					// Get informations on the current country
					ActiveCountryStateShipping result =
							AccountClient.getActiveCountryState(getPayClient(renderContext));

					// Calculate transaction informations
					TransactionInfos transactionInfos =
							calculateTransactionInfos(renderContext, messageContext, result);
					// A failed preparation has already added its own message inside
					// calculateTransactionInfos, so none is added here and the amount stays 0.
					if (transactionInfos.isSuccess()) {
						model.setCartAmount(transactionInfos.getAmount());
						// Stored so that a later release, cancel or commit can find the prepared
						// items in transactionExtra.
						CFRequestContext.setTransactionInfos(transactionInfos);

						// Checks amount should be greater than zero
						if (model.getCartAmount() <= 0) {
							messageContext.addMessage(new MessageBuilder()
									.code("checkout.calculate.transition.error.amount.zero").error());
						}
						// Check that a shipping price has been found
						else {
							StoreClient storeClient = getStoreClient(renderContext);
							// A null list of shipping prices means no price was found for the
							// cart; the amount is kept, but the flow carries an error message.
							if (CartClient.getListShippingPrice(storeClient) == null) {
								messageContext.addMessage(new MessageBuilder()
										.code("checkout.shipping.price.error.unknown").error());
							}
						}
					}

				} else if (userInfos == null) {
					// User is not connected
					messageContext.addMessage(new MessageBuilder().code("pay_connectedUser.required").error());
				} else {
					// Shipping address not found
					messageContext.addMessage(new MessageBuilder()
							.code("checkout.calculate.transition.error.address.not.found").error());
				}
			}

		} catch (GetActiveCountryStateException ex) {
			// The exception message is appended to the key, e.g. "x" gives
			// "checkout.select.shipping.address.error.x", so the bundle needs a key for each
			// cause.
			messageContext.addMessage(new MessageBuilder().code(
					"checkout.select.shipping.address.error." + ex.getMessage()).error());
		} catch (InternationalShippingException ex) {
			messageContext.addMessage(new MessageBuilder().code("checkout.shipping.international.error").error());
		} catch (Exception ex) {
			logger.error("Calculate transition after address failed", ex);
			messageContext.addMessage(new MessageBuilder().code("checkout.calculate.transition.error.unknown").error());
		}

		// The outcome depends only on the render mode; errors show up as messages, not as a
		// different transition.
		if (!renderContext.isLiveMode() && !renderContext.isPreviewMode()) {
			return "edit";
		}
		return "shippingMode";

	}

	/**
	 * Ends the flow by redirecting to the site's cart page, whose URL comes from the URL generator
	 * prefixed with the context path. It neither cancels the prepared cart nor gives back stock.
	 */
	public String cancelCheckout(final ExternalContext externalContext, final MessageContext messageContext,
			final PaymentModel model) {

		RenderContext renderContext = getRenderContext(externalContext);
		URLGenerator url = renderContext.getURLGenerator();
		String urlRedirection =
				url.getContext() + url.buildURL(CFFunctions.getCartPage(renderContext.getSite()), "default", "html");
		renderContext.setRedirect(urlRedirection);
		return "end";
	}

	/**
	 * Adds quantity × op to the cached stock of each entry in the "cartItemVOs" array. Op -1
	 * reserves and op 1 gives back; for example, quantity 3 with op -1 changes that SKU by -3. An
	 * exception partway through stops the loop, and earlier items stay updated.
	 */
	private void updateCartItemsStock(RenderContext renderContext, JsonSource json, int op) throws JSONException,
			RepositoryException {

		JsonSource items = json.get("cartItemVOs");

		StoreDataSource storeDataSource = getStoreDataSource(renderContext);

		for (int i = 0; i < items.size(); i++) {
			productExternalDS.updateCachedProductStock(storeDataSource, items.get(i).get("productId").getString(),
					items.get(i).get("skuId").getString(), items.get(i).get("quantity").getLong() * op);
		}
	}

	/**
	 * The shipping price path has the form first_-_second; for example, "a_-_b" passes "a" and "b"
	 * to selectShipping. A path without the separator fails on index 1 and ends in the
	 * unknown-error branch, and the returned "price" becomes the shipping amount.
	 */
	public String selectPriceMode(final ExternalContext externalContext, final MessageContext messageContext,
			final PaymentModel paymentModel, final SelectShippingPriceModel model) {

		RenderContext renderContext = getRenderContext(externalContext);

		try {
			String[] shippingPriceId = model.getShippingPricePath().split("_-_");

			JsonSource json =
					TransactionClient.selectShipping(getPayClient(renderContext), shippingPriceId[0],
							shippingPriceId[1]);
			paymentModel.setShippingAmount(json.get("price").getLong());

			// After an address change the cart is prepared again through initWebflow, which resets
			// and recomputes cartAmount; its outcome string is ignored here.
			if (model.isShippingAddressUpdated()) {
				// Calculate transaction informations
				initWebflow(externalContext, messageContext, paymentModel);
			}

			// Checks amount should be greater than zero
			if (paymentModel.getCartAmount() == 0) {
				messageContext.addMessage(new MessageBuilder().code("checkout.calculate.transition.error.amount.zero")
						.error());
				// A zero amount, which a failed recomputation above also leaves, ends in error
				// even though the shipping selection itself succeeded.
				return "error";
			} else {
				return "success";
			}
		} catch (SelectShippingException ex) {
			messageContext.addMessage(new MessageBuilder().code("checkout.select.shipping.price.error."
					+ ex.getMessage()).error());
		} catch (Exception ex) {
			logger.error("Select shipping price failed", ex);
			messageContext.addMessage(new MessageBuilder().code("checkout.select.shipping.price.error.unknown")
					.error());
		}

		return "error";
	}

	/**
	 * Opens a pay-side transaction and links the cart to it. The id and submit URL are cleared
	 * first, so a failure leaves no values from an earlier attempt. The method needs the shipping
	 * info stored by initWebflow, and RepositoryException and unchecked exceptions reach the
	 * caller.
	 */
	public String initPayment(final ExternalContext externalContext, final MessageContext messageContext,
			final PaymentModel model) throws RepositoryException {

		RenderContext renderContext = getRenderContext(externalContext);

		try {
			model.setTransaction_id(null);
			model.setTransactionSubmitUrl(null);

			PayClient payClient = getPayClient(renderContext);
			String transactionUuid = TransactionClient.initTransaction(payClient, model);
			model.setTransaction_id(transactionUuid);
			model.setTransactionSubmitUrl(payClient.getTransactionSubmitUrl());

			StoreClient storeClient = getStoreClient(renderContext);

			CommitPaymentRequest request = buildCommitPaymentRequest(renderContext, model);
			// The commit request (language, country, transaction uuid) also serves to link the
			// store cart to the new transaction. If this link fails, the method returns error
			// after the transaction was already created.
			CartClient.linkToTransaction(storeClient, request);

			return "success";
		} catch (InitTransactionException ex) {
			logger.error("Unabled to init transaction ", ex);
			messageContext.addMessage(new MessageBuilder()
					.code("checkout.init.payment.error." + ex.getMessage()).error());

		} catch (CommitException ex) {
			messageContext.addMessage(new MessageBuilder()
					.code("checkout.submit.cart.error." + ex.getMessage()).error());
		}

		return "error";
	}

	/**
	 * The language is the locale's toString, e.g. "en_US", and the country comes from the shipping
	 * info that calculateTransactionInfos put in the request context.
	 */
	private static CommitPaymentRequest buildCommitPaymentRequest(RenderContext renderContext, PaymentModel model) {
		CommitPaymentRequest request = new CommitPaymentRequest();
		request.setLang(renderContext.getMainResourceLocale().toString());
		request.setCountry(CFRequestContext.getShippingInfo().getCountry());
		request.setTransactionUuid(model.getTransaction_id());
		return request;
	}

	/**
	 * On a verified payment it commits the cart, clears the transaction infos, flushes the cart
	 * cache and publishes a PurchaseEvent. Every other path falls through to cancel and re-prepare
	 * the cart.
	 */
	public String verifyPayment(final ExternalContext externalContext, final MessageContext messageContext,
			final PaymentModel model) {

		RenderContext renderContext = getRenderContext(externalContext);

		try {
			boolean paymentOK = TransactionClient.verifyPayment(getPayClient(renderContext), model);

			if (paymentOK) {

				StoreClient storeClient = getStoreClient(renderContext);

				// The cart is read before the commit and the flush, so the PurchaseEvent carries
				// its contents as they stood at payment time.
				JSONObject cart = ((JSONObject) CartClient.getCart(storeClient).getValue());

				CommitPaymentRequest request = buildCommitPaymentRequest(renderContext, model);
				CartClient.commitCart(storeClient, request);
				// Cleared without releasing stock, so the deduction made at preparation stays for
				// the sold items.
				CFRequestContext.setTransactionInfos(null);
				StoreDataSource dataSource = getStoreDataSource(renderContext);

				// Flush cart cache
				dataSource.flushCart();

				// Listeners receive the site key, locale, cart, both mount points and the servlet
				// request.
				SpringContextSingleton.getInstance().publishEvent(
						new PurchaseEvent(this, renderContext.getSite().getSiteKey(), renderContext
								.getMainResourceLocale(), cart, getPayDataSource(renderContext).getMountPoint(),
								dataSource.getMountPoint(), (HttpServletRequest) externalContext.getNativeRequest()));

				return "success";

			} else {
				messageContext.addMessage(new MessageBuilder().code("checkout.payment.error").error());
			}
		} catch (CommitException ex) {
			messageContext.addMessage(new MessageBuilder()
					.code("checkout.submit.cart.error." + ex.getMessage()).error());
		} catch (VerifyPaymentException ex) {
			messageContext.addMessage(new MessageBuilder().code("checkout.verify.payment.error."
					+ ex.getMessage()).error());
		} catch (Exception ex) {
			logger.error("Verify payment failed", ex);
			messageContext.addMessage(new MessageBuilder().code("checkout.verify.payment.error.unknown").error());
		}

		// Cancel payment and recalculate transaction informations
		try {
			// Reached by every path that did not return success: the cart is cancelled and its
			// stock given back, then prepared again so the user can retry. The recomputation may
			// add its own messages, and only RepositoryException is caught here.
			cancelPayment(externalContext);
			initWebflow(externalContext, messageContext, model);
		} catch (RepositoryException ex) {
			logger.error("Unable to cancel payment", ex);
		}

		return "error";
	}

	/**
	 * Transaction infos and the cart cache are cleared before cancelCart, so they are gone even
	 * when the cancel fails, and the stock the preparation took is given back to the cached stock.
	 * CancelException is only logged. Needs shipping info in the request context.
	 */
	public void cancelPayment(ExternalContext externalContext) throws RepositoryException {

		RenderContext renderContext = getRenderContext(externalContext);
		StoreClient storeClient = getStoreClient(renderContext);
		try {

			ShippingInfo shippingInfo = CFRequestContext.getShippingInfo();

			CancelPaymentRequest request = new CancelPaymentRequest();
			request.setCountry(shippingInfo.getCountry());
			request.setState(shippingInfo.getState());
			releaseCartItemsStock(renderContext);
			getStoreDataSource(renderContext).flushCart();

			CartClient.cancelCart(storeClient, request);
		} catch (CancelException | JSONException ex) {
			logger.error("Cancel cart failed", ex);
		}
	}

	/**
	 * Gives back to the cached stock the items of the last successful preparation, as the store
	 * does when that cart is cancelled or prepared again, and clears the transaction infos.
	 */
	private void releaseCartItemsStock(RenderContext renderContext) throws JSONException, RepositoryException {
		TransactionInfos transactionInfos = CFRequestContext.getTransactionInfos();
		// When no preparation succeeded in this request there is nothing to release, but the infos
		// are still cleared.
		if (transactionInfos != null && transactionInfos.getTransactionExtra() != null) {
			updateCartItemsStock(renderContext,
					JsonSource.create(JsonSource.Type.Object, transactionInfos.getTransactionExtra()), 1);
		}
		CFRequestContext.setTransactionInfos(null);
	}

	/**
	 * Prepares the cart before payment and collects the transaction informations
	 */
	private TransactionInfos calculateTransactionInfos(final RenderContext renderContext,
			final MessageContext messageContext,
			final ActiveCountryStateShipping activeCountryStateShipping) throws RepositoryException {

		// Shipping info is stored before preparing, so initPayment and cancelPayment can read the
		// country even when preparation fails.
		String countryCode = activeCountryStateShipping.getCountryCode();
		String stateCode = activeCountryStateShipping.getStateCode();

		// Store shipping infos in request context
		CFRequestContext.setShippingInfo(new ShippingInfo(countryCode, stateCode));

		// Prepare cart before payment

		StoreClient storeClient = getStoreClient(renderContext);

		TransactionInfos transactionInfos = new TransactionInfos();
		UserInfos userInfos = CFRequestContext.getConnectedUserInfos();

		try {
			JsonSource json = null;

			// Without a connected user nothing is prepared, json stays null, and the result is
			// unsuccessful.
			if (userInfos != null) {
				PreparePaymentRequest request = new PreparePaymentRequest();
				request.setCountry(countryCode);
				request.setCurrency(CFRequestContext.getCurrencyCode());
				request.setState(stateCode);
				request.setBuyer(userInfos.getEmail());
				request.setShippingAddress(activeCountryStateShipping.getShippingAddress());

				json = CartClient.prepareCartBeforePayment(storeClient, request);
			}


			// Flushed after every attempt, including one with no user, so later reads of the cart
			// see the store's prepared state.
			getStoreDataSource(renderContext).flushCart();


			if (json != null) {
				transactionInfos.setAmount(json.get("amount").getLong());
				transactionInfos.setCurrencyCode(json.get("currencyCode").getString());

				transactionInfos.setCurrencyRate(json.get("currencyRate").getDouble());
				transactionInfos.setTransactionExtra(json.get("transactionExtra").getString());
				// Success depends only on transactionExtra being present. The amount is taken as
				// given, so a 0 amount can still count as success; initWebflow catches that case.
				transactionInfos.setSuccess(transactionInfos.getTransactionExtra() != null);
				transactionInfos.setCartProvider(json.get("cartProvider").getString());
				transactionInfos.setCartKeys(json.get("cartKeys").getString());
			}

			// Applies op -1 to the prepared items in the cached stock, only once the preparation
			// succeeded.
			if (transactionInfos.isSuccess()) {
				// Uses the transactionExtra value straight from the response, while
				// releaseCartItemsStock later parses the stored string form of the same data.
				updateCartItemsStock(renderContext, json.get("transactionExtra"), -1);
			}


			if (!transactionInfos.isSuccess()) {
				messageContext.addMessage(new MessageBuilder()
						.code("checkout.prepare.cart.before.payment.error.unknown").error());
			}
		} catch (PrepareBeforePaymentException ex) {
			// The message is both logged and used as the key suffix. Unchecked exceptions are not
			// caught here and reach initWebflow's generic catch.
			logger.error(ex.getMessage());
			messageContext.addMessage(new MessageBuilder().code("checkout.prepare.cart.before.payment.error."
					+ ex.getMessage()).error());
		} catch (JSONException ex) {
			logger.error(ex.getMessage(),ex);
			messageContext.addMessage(new MessageBuilder().code("checkout.prepare.cart.before.payment.error.unknown")
					.error());
		}

		return transactionInfos;
	}

}
