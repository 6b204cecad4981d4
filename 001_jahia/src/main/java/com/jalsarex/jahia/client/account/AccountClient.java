/*
 * Wraps the remote account endpoints behind static calls on a PayClient. Each method builds a GET
 * or POST URL for one path, adds parameters itself or through a caller-supplied callback, invokes
 * it, and turns the ServerResult into a return value or a typed exception carrying a short message
 * key. Error bodies are read as JSON with a "type" field: known types map to keys such as
 * "invalid.phone", and the rest become "unauthorized" or "unknown". After a shipping address is
 * created, updated or selected, updateShippingInfo copies the active country and state into
 * CFRequestContext, so those three calls also depend on that lookup.
 */
package com.jalsarex.jahia.client.account;

import com.jalsarex.jahia.client.InitServerUrlGetCallback;
import com.jalsarex.jahia.client.InitServerUrlPostCallback;
import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.ServerResult;
import com.jalsarex.jahia.client.ServerResultException;
import com.jalsarex.jahia.client.account.exception.AuthenticationException;
import com.jalsarex.jahia.client.account.exception.CreateAccountException;
import com.jalsarex.jahia.client.account.exception.CreateShippingAddressException;
import com.jalsarex.jahia.client.account.exception.DeleteShippingAddressException;
import com.jalsarex.jahia.client.account.exception.GetActiveCountryStateException;
import com.jalsarex.jahia.client.account.exception.NotActiveStateException;
import com.jalsarex.jahia.client.account.exception.SelectShippingAddressException;
import com.jalsarex.jahia.client.account.exception.SendNewPasswordException;
import com.jalsarex.jahia.client.account.exception.UpdateAccountException;
import com.jalsarex.jahia.client.account.exception.UpdateBillingAddressException;
import com.jalsarex.jahia.client.account.exception.UpdateShippingAddressException;
import com.jalsarex.jahia.client.account.exception.ValidationEmailException;
import com.jalsarex.jahia.client.account.request.SendNewPasswordRequest;
import com.jalsarex.jahia.client.url.ServerUrlGet;
import com.jalsarex.jahia.client.url.ServerUrlPost;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.model.ActiveCountryStateShipping;
import com.jalsarex.jahia.model.ShippingInfo;
import com.jalsarex.jahia.util.CFRequestContext;

import javax.jcr.RepositoryException;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountClient {
    private static final Logger logger = LoggerFactory.getLogger(AccountClient.class);

    /**
     * Outcome of checkSettings: BAD_STORE_CODE means the server answered but its "result" flag was
     * not true, while BAD_ID covers every case where no readable answer came back.
     */
    public static enum CheckSettingResult {
        OK, BAD_STORE_CODE, BAD_ID;
    }

    /**
     * Logs a customer in for the client's merchant and returns the server's JSON object on
     * success; every failure path ends in an AuthenticationException whose message is a key, never
     * a null return.
     */
    public static JsonSource authenticateClient(PayClient payClient, String username, String password) throws AuthenticationException {
        ServerUrlPost urlPost = payClient.initUrlPost("/account/login");
        urlPost.addFormParam("email", username);
        urlPost.addFormParam("password", password);
        urlPost.addFormParam("merchant_id", payClient.getMerchantId());
        // Marks the login as a customer login rather than a merchant one; the merchant id comes
        // from the client, not the caller.
        urlPost.addFormParam("is_customer", true);

        ServerResult result = payClient.invoke(urlPost);
        // A null result skips all parsing and reaches the final "unknown" exception.
        if (result != null) {
            try {
                if (result.isSuccess()) {
                    return result.getResultAsObject();
                } else if (result.getStatusCode() == ServerResult.SC_UNAUTHORIZED) {
                    JsonSource error = result.getResultAsObject();
                    String type = error.get("type").getString();
                    // The two merchant-side errors both map to "unknown", the same key as an
                    // unparsed failure, so callers cannot tell them apart from a network problem.
                    if ("InvalidMerchantAccountException".equals(type)) {
                        throw new AuthenticationException("unknown");
                    } else if ("InactiveMerchantException".equals(type)) {
                        throw new AuthenticationException("unknown");
                    } else if ("TooManyLoginAttemptsException".equals(type)) {
                        throw new AuthenticationException("too.many.login");
                    } else if ("InactiveAccountException".equals(type)) {
                        throw new AuthenticationException("inactive.account");
                    } else if ("InvalidPasswordErrorException".equals(type)) {
                        throw new AuthenticationException("invalid.password");
                    } else if ("AccountDoesNotExistException".equals(type)) {
                        throw new AuthenticationException("account.does.not.exist");
                    } else if ("AccountNotConfirmedException".equals(type)) {
                        throw new AuthenticationException("account.does.not.confirm");
                    } else {
                        // Any 401 type not listed here, including a missing match, yields
                        // "unauthorized".
                        throw new AuthenticationException("unauthorized");
                    }
                }
            } catch (JSONException ex) {
                // A malformed body is logged with the username and then falls through to the
                // "unknown" exception after the try block.
                logger.error("Unabled to login user " + username, ex);
            }
        }
        throw new AuthenticationException("unknown");

    }

    /**
     * Returns the "account" sub-object of the profile only when its owner matches the client's
     * merchant id; a JSONException while reading the body propagates to the caller.
     */
    public static JsonSource getConnectedUser(PayClient payClient) throws JSONException {
        ServerUrlGet urlGet =  payClient.initUrlGet("/account/profile-info");
        ServerResult result = payClient.invoke(urlGet);
        if(result != null && result.isSuccess()) {
            JsonSource json = result.getResultAsObject();
            // Example: client merchant id "m1" with account.owner "m2" fails this test, so the
            // user is disconnected and null is returned even though the request succeeded.
            if(json != null && payClient.getMerchantId().equals(json.get("account", "owner").getString())) {
                return json.get("account");
            }
        }
        // Reached on a null result, a failed request, a null body or an owner mismatch; in each
        // case the client's user session is dropped before returning null.
        payClient.disconnectUser();
        return null;

    }

    /**
     * Returns the shipping addresses as a JSON array, or null when the request fails; callers must
     * handle null separately from an empty array.
     */
    public static JsonSource getListShippingAddress(PayClient payClient) throws JSONException {
        ServerUrlGet urlGet =  payClient.initUrlGet("/account/shipping-addresses");
        ServerResult result = payClient.invoke(urlGet);
        if(result != null && result.isSuccess()) {
            return result.getResultAsArray();
        }
        return null;

    }

    /**
     * Signs up a new account; the callback fills the form fields, and a normal return means the
     * server created the account and reported it ACTIVE.
     */
    public static void createAccount(PayClient payClient, InitServerUrlPostCallback callback) throws RepositoryException {
        ServerUrlPost urlPost = payClient.initUrlPost("/account/signup");
        // The callback must run after the URL is created and before invoke, since invoke sends
        // whatever parameters are on urlPost at that moment.
        callback.initServerUrlPost(urlPost);
        ServerResult result = payClient.invoke(urlPost);
        if (result != null) {
            try {
                // Unlike login, any non-success status is read for an error type, not only 401.
                if (!result.isSuccess()) {
                    JsonSource error = result.getResultAsObject();
                    String type = error.get("type").getString();
                    if ("AccountWithSameEmailAddressAlreadyExistsError".equals(type)) {
                        throw new CreateAccountException("account.already.exist");
                    } else if ("InvalidPhoneNumberException".equals(type)) {
                        throw new CreateAccountException("invalid.phone");
                    } else if ("NoPasswordProvidedError".equals(type)) {
                        // Missing password, mismatched passwords, invalid input and an unknown
                        // country all collapse to "unknown"; only the duplicate email and bad
                        // phone keys are distinct.
                        throw new CreateAccountException("unknown");
                    } else if ("PasswordsDoNotMatchError".equals(type)) {
                        throw new CreateAccountException("unknown");
                    } else if ("InvalidInputException".equals(type)) {
                        throw new CreateAccountException("unknown");
                    } else if ("CountryDoesNotExistException".equals(type)) {
                        throw new CreateAccountException("unknown");
                    } else {
                        throw new CreateAccountException("unauthorized");
                    }
                } else {
                    JsonSource registerCustomerResponse = result.getResultAsObject();
                    JsonSource account = registerCustomerResponse.get("account");
                    // Reads account.status.name from the success body; any value other than
                    // exactly "ACTIVE" raises NotActiveStateException instead of returning.
                    String status = account.get("status", "name").getString();
                    if (!status.equals("ACTIVE")) {
                        throw new NotActiveStateException();
                    }
                    return;
                }
            } catch (JSONException ex) {
                logger.error("Unabled to create user", ex);
            }
        }
        // Reached on a null result or a JSON parse failure; the successful path has already
        // returned.
        throw new CreateAccountException("unknown");
    }

    /**
     * Sends profile changes filled in by the callback; success returns with no data, and every
     * failure becomes an UpdateAccountException.
     */
    public static void updateAccount(PayClient payClient, InitServerUrlPostCallback callback) throws RepositoryException {
        ServerUrlPost urlPost = payClient.initUrlPost("/account/update-profile-light");
        callback.initServerUrlPost(urlPost);
        ServerResult result = payClient.invoke(urlPost);
        if(result != null) {
            try {
                if (!result.isSuccess()) {
                    JsonSource error = result.getResultAsObject();
                    String type = error.get("type").getString();
                    if ("AccountAddressDoesNotExistException".equals(type)) {
                        // Known update error types all map to "unknown", while unrecognised types
                        // map to "unauthorized".
                        throw new UpdateAccountException("unknown");
                    } else if ("PasswordsDoNotMatchError".equals(type)) {
                        throw new UpdateAccountException("unknown");
                    } else if ("InvalidDateFormatException".equals(type)) {
                        throw new UpdateAccountException("unknown");
                    } else {
                        throw new UpdateAccountException("unauthorized");
                    }
                } else {
                    return;
                }
            } catch (JSONException ex) {
                logger.error("Unabled to update user", ex);
            }
        }
        throw new UpdateAccountException("unknown");
    }


    /**
     * Confirms a signup by sending the token as a query parameter and returns the server's JSON
     * object on success.
     */
    public static JsonSource confirmSignup(PayClient payClient, String token) throws RepositoryException {
        ServerUrlGet urlGet = payClient.initUrlGet("/account/confirm-signup");
        urlGet.addParam("token", token);
        ServerResult result = payClient.invoke(urlGet);
        if(result != null) {
            try {
                if (result.isSuccess()) {
                    return result.getResultAsObject();
                } else if (result.getStatusCode() == ServerResult.SC_UNAUTHORIZED) {
                    JsonSource error = result.getResultAsObject();
                    String type = error.get("type").getString();
                    // Only a 401 carrying TokenExpiredException gives the "expire" key; other 401
                    // types and non-401 failures give "unknown".
                    if ("TokenExpiredException".equals(type)) {
                        throw new ValidationEmailException("expire");
                    } else {
                        throw new ValidationEmailException("unknown");
                    }
                }
            } catch (JSONException ex) {
                logger.error("Unabled to confirm signup ", ex);
            }
        }
        throw new ValidationEmailException("unknown");
    }

    /**
     * Assigns the billing address with a GET request whose parameters come from the callback; the
     * billing change does not refresh the shipping info in the request context.
     */
    public static void updateBillingAddress(PayClient payClient, InitServerUrlGetCallback callback) throws RepositoryException {
        ServerUrlGet urlGet = payClient.initUrlGet("/account/assign-billing-address");
        callback.initServerUrlGet(urlGet);
        ServerResult result = payClient.invoke(urlGet);
        if(result != null) {
            try {
                if (!result.isSuccess()) {
                    JsonSource error = result.getResultAsObject();
                    String type = error.get("type").getString();
                    // AccountDoesNotExistException and unrecognised types both give
                    // "unauthorized"; only a bad phone number gets its own key.
                    if ("AccountDoesNotExistException".equals(type)) {
                        throw new UpdateBillingAddressException("unauthorized");
                    } else if ("InvalidPhoneNumberException".equals(type)) {
                        throw new UpdateBillingAddressException("invalid.phone");
                    } else {
                        throw new UpdateBillingAddressException("unauthorized");
                    }
                } else {
                    return;
                }
            } catch (JSONException ex) {
                logger.error("Unabled to update billing address ", ex);
            }
        }
        throw new UpdateBillingAddressException("unknown");


    }

    /**
     * Adds a shipping address through a GET request built by the callback, then refreshes the
     * shipping info held in the request context.
     */
    public static void createShippingAddress(PayClient payClient, InitServerUrlGetCallback callback) throws RepositoryException {
        ServerUrlGet urlGet = payClient.initUrlGet("/account/add-shipping-address");
        callback.initServerUrlGet(urlGet);
        ServerResult result = payClient.invoke(urlGet);
        if(result != null) {
            try {
                if (!result.isSuccess()) {
                    JsonSource error = result.getResultAsObject();
                    String type = error.get("type").getString();
                    if ("AccountDoesNotExistException".equals(type)) {
                        throw new CreateShippingAddressException("unauthorized");
                    } else if ("InvalidPhoneNumberException".equals(type)) {
                        throw new CreateShippingAddressException("invalid.phone");
                    } else {
                        throw new CreateShippingAddressException("unauthorized");
                    }
                } else {
                    // Runs only after the server accepted the address; if this refresh fails, the
                    // caller still receives "unknown" although the address was already created.
                    updateShippingInfo(payClient);
                    return;
                }
            } catch (JSONException ex) {
                logger.error("Unabled to create shipping address ", ex);
            } catch (GetActiveCountryStateException ex) {
                logger.error("Unabled to update shipping address: can't find activeCountryState ", ex);
                throw new CreateShippingAddressException("unknown");
            }
        }
        throw new CreateShippingAddressException("unknown");
    }

    /**
     * Same flow as createShippingAddress but against the update endpoint, including the refresh of
     * the request-context shipping info on success.
     */
    public static void updateShippingAddress(PayClient payClient, InitServerUrlGetCallback callback) throws RepositoryException {
        ServerUrlGet urlGet = payClient.initUrlGet("/account/update-shipping-address");
        callback.initServerUrlGet(urlGet);
        ServerResult result = payClient.invoke(urlGet);
        if(result != null) {
            try {
                if (!result.isSuccess()) {
                    JsonSource error = result.getResultAsObject();
                    String type = error.get("type").getString();
                    if ("AccountDoesNotExistException".equals(type)) {
                        throw new UpdateShippingAddressException("unauthorized");
                    } else if ("InvalidPhoneNumberException".equals(type)) {
                        throw new UpdateShippingAddressException("invalid.phone");
                    } else {
                        throw new UpdateShippingAddressException("unauthorized");
                    }
                } else {
                    updateShippingInfo(payClient);
                    return;
                }
            } catch (JSONException ex) {
                logger.error("Unabled to update shipping address ", ex);
            } catch (GetActiveCountryStateException ex) {
                logger.error("Unabled to update shipping address: can't find activeCountryState ", ex);
                throw new UpdateShippingAddressException("unknown");
            }
        }
        throw new UpdateShippingAddressException("unknown");
    }

    /**
     * Makes the given address the current shipping address and, on success, copies its country and
     * state into the request context.
     */
    public static void selectShippingAddress(PayClient payClient, String shippingAddressUuid) throws SelectShippingAddressException {
        ServerUrlGet urlGet = payClient.initUrlGet("/account/select-shipping-address");
        urlGet.addParam("address_id", shippingAddressUuid);
        ServerResult result = payClient.invoke(urlGet);
        if(result != null) {
            try {
                if (result.isSuccess()) {
                    updateShippingInfo(payClient);
                    return;
                } else if (result.getStatusCode() == ServerResult.SC_UNAUTHORIZED) {
                    JsonSource error = result.getResultAsObject();
                    String type = error.get("type").getString();
                    if ("AccountDoesNotExistException".equals(type)) {
                        throw new SelectShippingAddressException("unauthorized");
                    } else {
                        throw new SelectShippingAddressException("unauthorized");
                    }
                }
            } catch (JSONException ex) {
                logger.error("Unabled to select shipping address ", ex);
            } catch (GetActiveCountryStateException ex) {
                logger.error("Unabled to update shipping address: can't find activeCountryState ", ex);
                throw new SelectShippingAddressException("unknown");
            }
        }
        throw new SelectShippingAddressException("unknown");
    }

    /**
     * Fetches the account's current shipping country, state and address as three strings; any
     * failure, including a malformed body, ends in GetActiveCountryStateException("unknown").
     */
    public static ActiveCountryStateShipping getActiveCountryState(PayClient payClient) throws GetActiveCountryStateException {
        ServerUrlGet urlGet = payClient.initUrlGet("/account/active-country-state-shipping");
        ServerResult result = payClient.invoke(urlGet);
        if(result != null) {
            try {
                if (result.isSuccess()) {
                    JsonSource json = result.getResultAsObject();
                    return new ActiveCountryStateShipping(
                            json.get("countryCode").getString(),
                            json.get("stateCode").getString(),
                            json.get("shippingAddress").getString());
                }
            } catch (JSONException ex) {
                logger.error("Unabled to get active country and state ", ex);
            }
        }
        throw new GetActiveCountryStateException("unknown");
    }

    /**
     * Sends the request object as a JSON body instead of form parameters; the error body is not
     * inspected, so every failure gives "unknown".
     */
    public static void sendNewPassword(PayClient payClient, SendNewPasswordRequest request) throws SendNewPasswordException {
        ServerUrlPost urlPost = payClient.initUrlPost("/account/send-new-password");
        urlPost.setJsonObject(request);
        ServerResult result = payClient.invoke(urlPost);
        if(result != null && result.isSuccess()) {
            return;
        }
        throw new SendNewPasswordException("unknown");
    }


    /**
     * Deletes an address by id; unlike the other methods, a server failure passes the server's own
     * error type through as the exception message instead of mapping it to a fixed key.
     */
    public static void deleteShippingAddress(PayClient payClient, String shippingUuid) throws DeleteShippingAddressException {
        ServerUrlGet urlGet = payClient.initUrlGet("/account/delete-shipping-address");
        urlGet.addParam("address_id", shippingUuid);
        ServerResult result = payClient.invoke(urlGet);
        if(result != null && result.isSuccess()) {
            return;
        } else if (result == null) {
            throw new DeleteShippingAddressException("unknown");
        } else {
            ServerResultException error = result.getResultException();
            throw new DeleteShippingAddressException(error.getType());
        }
    }

    /**
     * This method is to update Shipping Info in context.
     * It is called each time a shipping address is updated/created or when one is selected.
     * @param payClient
     * @throws GetActiveCountryStateException
     */
    public static void updateShippingInfo(PayClient payClient) throws GetActiveCountryStateException {
        // Any lookup failure propagates before the context is touched, so the previous
        // ShippingInfo stays in place.
        ActiveCountryStateShipping activeCountryStateShipping = getActiveCountryState(payClient);

        String countryCode = activeCountryStateShipping.getCountryCode();
        String stateCode = activeCountryStateShipping.getStateCode();
        // Only country and state are stored; the shipping address string returned by the lookup is
        // not used here.
        CFRequestContext.setShippingInfo(new ShippingInfo(countryCode, stateCode));
    }

    /**
     *
     * @param payClient
     * @return OK if the merchant id and store code are valid, BAD_STORE_CODE if the store code is rejected, BAD_ID otherwise
     */
    public static CheckSettingResult checkSettings(PayClient payClient, String merchantId, String storeCode) {
        // Checks a merchant id and store code pair against the server without needing a logged-in
        // user.
        final ServerUrlGet urlCheckStore = payClient.initUrlGet("/account/is-valid-account-id");
        // A null merchantId falls back to the id configured on the client, so settings can be
        // checked before or after they are saved.
        urlCheckStore.addParam("id", merchantId != null ? merchantId : payClient.getMerchantId());
        urlCheckStore.addParam("storeCode", storeCode);

        final ServerResult resultCheckStore = payClient.invoke(urlCheckStore);

        // A null result or a failed request skips parsing and returns BAD_ID.
        if (resultCheckStore != null && resultCheckStore.isSuccess()) {
            try {
                final JsonSource result = resultCheckStore.getResultAsObject();
                if (result != null) {
                    final Boolean ok = result.get("result").getBoolean();
                    // A null or false "result" flag yields BAD_STORE_CODE; example: {"result":
                    // false} gives BAD_STORE_CODE, while a 500 response gives BAD_ID.
                    if (ok != null && ok == true) return CheckSettingResult.OK;
                    else return CheckSettingResult.BAD_STORE_CODE;
                }
            } catch (JSONException e) {
            }
        }
        // Also reached when the body is null or cannot be parsed, since the JSONException is
        // caught and ignored.
        return CheckSettingResult.BAD_ID;
    }

    /**
     * Calls the logout endpoint and ignores the result, so a failed logout is silent;
     * getConnectedUser's disconnectUser call is not made here.
     */
    public static void logout(PayClient payClient) {
        final ServerUrlGet urlGet = payClient.initUrlGet("/account/logout");
        payClient.invoke(urlGet);
    }

}
