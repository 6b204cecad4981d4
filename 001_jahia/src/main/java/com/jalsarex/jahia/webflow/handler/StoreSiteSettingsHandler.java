/*
 * Loads and saves the store settings of the current site. Values move between JCR child nodes of
 * the site and the web-flow models. "store-admin-settings" holds the admin URL and the secret.
 * "store-settings" holds the store code, base URL, tracking name, stock threshold, country,
 * currency and the date filter for product lists. saveAdmin commits only after buildIFrameUrl has
 * produced a URL and an HTTP GET on that URL has returned a body. saveSettings checks the store
 * code, writes the node, saves, rebuilds the site's store mount point and then probes the
 * currencies. All outcomes reach the user as MessageContext messages, and saveSettings also
 * returns "success" or "error" to drive the flow.
 */
package com.jalsarex.jahia.webflow.handler;

import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.account.AccountClient;
import com.jalsarex.jahia.client.store.CurrencyClient;
import com.jalsarex.jahia.factory.PayProviderFactory;
import com.jalsarex.jahia.factory.StoreProviderFactory;
import com.jalsarex.jahia.model.ShippingInfo;
import com.jalsarex.jahia.util.Base64;
import com.jalsarex.jahia.util.CFRequestContext;
import com.jalsarex.jahia.webflow.MessageBuilder;
import com.jalsarex.jahia.webflow.model.storeSiteSettings.StoreSiteAdminModel;
import com.jalsarex.jahia.webflow.model.storeSiteSettings.StoreSiteModel;

import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.jahia.services.SpringContextSingleton;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.jahia.services.notification.HttpClientService;
import org.jahia.services.render.RenderContext;
import org.jahia.services.usermanager.JahiaUser;
import org.json.JSONException;
import org.springframework.binding.message.MessageContext;

public class StoreSiteSettingsHandler extends AbstractSettingsHandler {

    /**
     * Copies the admin URL and the secret from the stored node into the model. Any property that
     * is missing leaves the matching model field as the caller set it.
     */
    public void initAdminModel(RenderContext renderContext, MessageContext messageContext, StoreSiteAdminModel model) {
        try {
            JCRNodeWrapper site = renderContext.getSite();
            // A site that has never saved admin settings leaves the model untouched, and no
            // message is added.
            if (site.hasNode("store-admin-settings")) {
                // Load settings
                JCRNodeWrapper node = site.getNode("store-admin-settings");

                if (node.hasProperty("store:adminUrl")) {
                    model.setAdminUrl(node.getProperty("store:adminUrl").getString());
                }

                if (node.hasProperty("store:secret")) {
                    model.setSecret(node.getProperty("store:secret").getString());
                }
            }
        } catch (RepositoryException ex) {
            // Repository failures are only logged. The model may be partly filled, and the flow
            // carries on without a user message.
            logger.error("Unabled to initialize settings", ex);
        }
    }

    /**
     * The properties are set before buildIFrameUrl runs so that, within the same JCR session, it
     * reads the new URL and secret back through the site node. The connection is therefore tested
     * with the new values before anything is persisted.
     */
    public void saveAdmin(RenderContext renderContext, MessageContext messageContext, StoreSiteAdminModel model) {
        try {
            JCRNodeWrapper site = renderContext.getSite();

            // Load settings node or create a new one if none available
            JCRNodeWrapper node;
            if (!site.hasNode("store-admin-settings")) {
                node = site.addNode("store-admin-settings", "store:storeAdminSettings");
            } else {
                node = site.getNode("store-admin-settings");
            }
            // Update node property
            node.setProperty("store:adminUrl", model.getAdminUrl());
            node.setProperty("store:secret", model.getSecret());

            String result = null;
            // A null URL means buildIFrameUrl has already added its own error message. The code
            // then skips the GET, and the connection error below is added as well.
            String urlstr = buildIFrameUrl(renderContext, messageContext);
            if (null != urlstr) {
                HttpClientService httpClientService = (HttpClientService) SpringContextSingleton.getBean("HttpClientService");
                result = httpClientService.executeGet(urlstr);
            }
            // A null result, from either a missing URL or a GET that returned nothing, returns
            // before the save. The pending changes then stay unsaved in the session.
            if (null == result) {
                messageContext.addMessage(new MessageBuilder().code("store_storeSiteSettings.flow.admin.connection.error").error());
                return;
            }

            // Save node
            node.getSession().save();
            messageContext.addMessage(new MessageBuilder().code("store_storeSiteSettings.flow.admin.msg.success").info());

        } catch (Exception ex) {
            logger.error("Unabled to validate settings", ex);
            messageContext.addMessage(new MessageBuilder().code("store_storeSiteSettings.flow.admin.msg.error.unknown").error());
        }
    }

    /**
     * Fills the model from the "store-settings" node on top of defaults, then lets the inherited
     * initPageModel handle the four page references.
     */
    public void initSettingsModel(RenderContext renderContext, MessageContext messageContext, StoreSiteModel model) {
        try {
            JCRSiteNode site = renderContext.getSite();

            // The defaults apply before any stored value: a site key "MyShop" gives the store code
            // "myshop". A stored store:storeCode or store:trackingName replaces these.
            model.setStoreCode(site.getSiteKey().toLowerCase());
            model.setTrackingName("jalsarex_uuid");

            // The node stays null when the site has no settings node yet, and is still passed to
            // initPageModel in that case.
            JCRNodeWrapper node = null;
            if (site.hasNode("store-settings")) {
                // Load settings
                node = site.getNode("store-settings");

                if (node.hasProperty("store:baseUrl")) {
                    model.setBaseUrl(node.getProperty("store:baseUrl").getString());
                }

                if (node.hasProperty("store:storeCode")) {
                    model.setStoreCode(node.getProperty("store:storeCode").getString());
                }

                if (node.hasProperty("store:trackingName")) {
                    model.setTrackingName(node.getProperty("store:trackingName").getString());
                }

                if (node.hasProperty("store:onlyXLeftThreshold")) {
                    model.setOnlyXLeftThreshold(node.getProperty("store:onlyXLeftThreshold").getLong());
                }

                if (node.hasProperty("store:countryCode")) {
                    model.setCountryCode(node.getProperty("store:countryCode").getString());
                }

                if (node.hasProperty("store:currencyCode")) {
                    model.setCurrencyCode(node.getProperty("store:currencyCode").getString());
                }

                if (node.hasProperty("store:creationDateMinChoose")) {
                    model.setCreationDateMinChoose(node.getPropertyAsString("store:creationDateMinChoose"));
                }

                // The mixin on the node decides which date fields apply. The calculate mixin
                // carries "number" and "type", and the fixed mixin carries
                // "filterByCreationDateMin". saveSettings never leaves both mixins in place.
                if (node.isNodeType("storemix:productsListCalculateCreateDateMin")) {
                    if (node.hasProperty("number")) {
                        model.setNumber(node.getProperty("number").getLong());
                    }

                    if (node.hasProperty("type")) {
                        model.setType(node.getPropertyAsString("type"));
                    }
                }

                if (node.isNodeType("storemix:productsListFixeCreateDateMin")) {
                    if (node.hasProperty("filterByCreationDateMin")) {
                        model.setCreationDateMin(node.getProperty("filterByCreationDateMin").getDate());
                    }
                }
            }
            initPageModel(model, site, node, "settingsPage", "settings", "store");
            initPageModel(model, site, node, "cartPage", "cart", "store");
            initPageModel(model, site, node, "checkoutPage", "checkout", "store");
            initPageModel(model, site, node, "searchResultsPage", "search-results", "store");
        } catch (RepositoryException ex) {
            logger.error("Unabled to initialize settings", ex);
        }
    }

    /**
     * Returns "error" for a rejected store code or any exception, and "success" otherwise.
     * Bad-currency warnings do not change the outcome.
     */
    public String saveSettings(RenderContext renderContext, MessageContext messageContext, StoreSiteModel model) {
        try {
            JCRSiteNode site = renderContext.getSite();
            // The pay client is looked up by the site identifier. When none exists, the result
            // stays OK and the store code is not checked.
            PayClient payClient = PayProviderFactory.getInstance().getClient(renderContext.getSite().getIdentifier());

            AccountClient.CheckSettingResult checkSettingResult = AccountClient.CheckSettingResult.OK;

            if (payClient != null) {
                //Vérification du code du store
                checkSettingResult = AccountClient.checkSettings(payClient, null, model.getStoreCode());
            }
            // Only BAD_STORE_CODE stops the save. Any other result from checkSettings lets the
            // save proceed.
            if (checkSettingResult == AccountClient.CheckSettingResult.BAD_STORE_CODE) {
                messageContext.addMessage(new MessageBuilder().code("pay_paySiteSettings.flow.settings.msg.warning.bad.store.code").error());
                return "error";
            }

            // Load settings node or create a new one if none available
            JCRNodeWrapper node;
            if (!site.hasNode("store-settings")) {
                node = site.addNode("store-settings", "store:storeSettings");
            } else {
                node = site.getNode("store-settings");
            }

            // The stored country code is read before it is overwritten, to tell a first save from
            // a later one.
            String oldCountryCode = null;
            if (node.hasProperty("store:countryCode")) {
                oldCountryCode = node.getProperty("store:countryCode").getString();
            }

            // The request context is updated only when a country code was stored before, so the
            // first save skips it. The shipping info is replaced only when its state is null.
            if (StringUtils.isNotBlank(oldCountryCode)) {
                CFRequestContext.setCountryCode(model.getCountryCode());
                if (CFRequestContext.getShippingInfo().getState() == null) {
                    CFRequestContext.setShippingInfo(new ShippingInfo(model.getCountryCode(), null));
                }
            }

            // Update node property
            node.setProperty("store:baseUrl", model.getBaseUrl());
            node.setProperty("store:storeCode", model.getStoreCode());
            node.setProperty("store:securityToken", model.getSecurityToken());
            node.setProperty("store:trackingName", model.getTrackingName());
            // A null threshold throws here. The outer catch turns that into the unknown-error
            // message and "error", and nothing is saved.
            node.setProperty("store:onlyXLeftThreshold", model.getOnlyXLeftThreshold().longValue());
            node.setProperty("store:countryCode", model.getCountryCode());
            node.setProperty("store:currencyCode", model.getCurrencyCode());
            node.setProperty("store:creationDateMinChoose", model.getCreationDateMinChoose());

            // save pages url
            setPage(model, node, "settingsPage", "settings", messageContext, "store");
            setPage(model, node, "cartPage", "cart", messageContext, "store");
            setPage(model, node, "checkoutPage", "checkout", messageContext, "store");
            setPage(model, node, "searchResultsPage", "search-results", messageContext, "store");

            // Switching from "fixe" to "calculate" removes the fixed mixin before adding the
            // calculate one, so the two never coexist. A null number throws at longValue and ends
            // in "error".
            if ("calculate".equals(model.getCreationDateMinChoose())) {
                //Suppression de la prop de date fixe si elle est presente
                if (node.isNodeType("storemix:productsListFixeCreateDateMin")) {
                    node.removeMixin("storemix:productsListFixeCreateDateMin");
                }
                //AJout des props de calcul date
                node.addMixin("storemix:productsListCalculateCreateDateMin");
                node.setProperty("number", model.getNumber().longValue());
                node.setProperty("type", model.getType());

            } else if ("fixe".equals(model.getCreationDateMinChoose())) {
                //Suppression des props de calcul date
                if (node.isNodeType("storemix:productsListCalculateCreateDateMin")) {
                    node.removeMixin("storemix:productsListCalculateCreateDateMin");
                }
                node.addMixin("storemix:productsListFixeCreateDateMin");
                node.setProperty("filterByCreationDateMin", model.getCreationDateMin());

            } else {
                //Suppression des props de date
                if (node.isNodeType("storemix:productsListFixeCreateDateMin")) {
                    node.removeMixin("storemix:productsListFixeCreateDateMin");
                }
                if (node.isNodeType("storemix:productsListCalculateCreateDateMin")) {
                    node.removeMixin("storemix:productsListCalculateCreateDateMin");
                }
            }

            // Save node
            node.getSession().save();

            // Delete mount point then create it again
            StoreProviderFactory storeProviderFactory = StoreProviderFactory.getInstance();
            // Delete mount point
            storeProviderFactory.deleteMountPoint(site);
            // Create mount point
            storeProviderFactory.createMountPoint(site);
            // The currency fetch only probes the new settings. A null result or a JSON error adds
            // a warning but still falls through to success.
            try {
                if (CurrencyClient.getCurrencies(storeProviderFactory.getClient(renderContext.getSite().getIdentifier())) == null) {
                    messageContext.addMessage(new MessageBuilder().code("store_storeSiteSettings.flow.settings.msg.warning.bad.settings").warn());
                }
            } catch (JSONException ex) {
                messageContext.addMessage(new MessageBuilder().code("store_storeSiteSettings.flow.settings.msg.warning.bad.settings").warn());
            }

            messageContext.addMessage(new MessageBuilder().code("store_storeSiteSettings.flow.settings.msg.success").info());
            return "success";
        } catch (Exception ex) {
            logger.error("Unabled to validate settings", ex);
            messageContext.addMessage(new MessageBuilder().code("store_storeSiteSettings.flow.settings.msg.error.unknown").error());
            return "error";
        }
    }

    /**
     * Returns null after adding an error message whenever the admin node, the URL or the secret is
     * missing, or any step throws.
     */
    public String buildIFrameUrl(RenderContext renderContext, MessageContext messageContext) {
        try {
            JCRNodeWrapper site = renderContext.getSite();
            // The user comes from the session that owns the site node, and that user's profile
            // fills the owner fields.
            JahiaUser user = site.getUser().getJahiaUser();

            // All three conditions must hold. A node that has a URL but no secret is treated the
            // same as no admin node at all.
            if (!site.hasNode("store-admin-settings")
                    || !site.getNode("store-admin-settings").hasProperty("store:adminUrl")
                    || !site.getNode("store-admin-settings").hasProperty("store:secret")) {
                messageContext.addMessage(new MessageBuilder().code("store_storeSiteSettings.flow.iframe.msg.error.site.is.not.storeSiteAdmin").error());
                return null;
            }

            String urlbase = site.getNode("store-admin-settings").getProperty("store:adminUrl").getString();
            String secret = site.getNode("store-admin-settings").getProperty("store:secret").getString();
            String storename = site.getDisplayableName();
            // The node name is the default store code. A stored store:storeCode takes its place,
            // mirroring the lowercased default in initSettingsModel.
            String storecode = site.getName();
            String owneremail = user.getProperty("j:email");
            String ownerfirstname = user.getProperty("j:firstName");
            String ownerlastname = user.getProperty("j:lastName");
            if (StringUtils.isBlank(owneremail)) {
                owneremail = user.getUsername() + "@shop.example";
            }
            if (StringUtils.isBlank(ownerfirstname)) {
                ownerfirstname = user.getUsername();
            }
            if (StringUtils.isBlank(ownerlastname)) {
                ownerlastname = user.getUsername();
            }

            if (site.hasNode("store-settings") && site.getNode("store-settings").hasProperty("store:storeCode")) {
                storecode = site.getNode("store-settings").getProperty("store:storeCode").getString();
            }

            // The JSON is built by hand, so every value passes through escapeJson to keep quotes
            // and backslashes inside their string.
            String data = "{\"storename\":\"" + escapeJson(storename) + "\",";
            data += "\"storecode\":\"" + escapeJson(storecode) + "\",";
            data += "\"owneremail\":\"" + escapeJson(owneremail) + "\",";
            data += "\"ownerfirstname\":\"" + escapeJson(ownerfirstname) + "\",";
            data += "\"ownerlastname\":\"" + escapeJson(ownerlastname) + "\"}";

            // Passing "AES" with no mode means encrypt adds no IV prefix. The secret's bytes must
            // form a valid AES key length, or init throws and the catch below returns null.
            String encrypData = encrypt(data, secret, "AES");
            // A base of B becomes B/. The result is
            // B/auth/signIn?data=X&targetUri=B/partner/index?lang=fr for a French main locale.
            if (!urlbase.endsWith("/")) {
                urlbase += "/";
            }
            return urlbase + "auth/signIn?" +
                    "data=" + encrypData +
                    "&targetUri=" + urlbase + "partner/index?lang=" + renderContext.getMainResourceLocale().getLanguage();

        } catch (Exception ex) {
            logger.error("Unabled to build iframe url", ex);
            messageContext.addMessage(new MessageBuilder().code("store_storeSiteSettings.flow.iframe.msg.error.unknown").error());
            return null;
        }
    }

    // Escapes backslashes and double quotes so a value cannot break out of its JSON string
    private static String escapeJson(String value) {
        // Backslashes are doubled first so that the backslashes added before quotes are not
        // doubled again: a"b\ becomes a\"b\\. A null value stays null, and the concatenation in
        // buildIFrameUrl then writes the text null between the quotes.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Encrypts the text with a key made from the secret's bytes and returns the result
     * Base64-encoded with the URL_SAFE option. When the algorithm names a mode other than ECB, the
     * IV is prepended.
     */
    private static String encrypt(String clearText, String cryptoSecret, String cryptoAlgorithm) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // String.getBytes() uses the platform default charset for both the text and the secret.
        bo.write(clearText.getBytes());
        byte[] bytes = bo.toByteArray();

        Cipher cipher = Cipher.getInstance(cryptoAlgorithm);

        // Only the part before the first slash names the key algorithm, so "AES/CBC/PKCS5Padding"
        // gives an "AES" key.
        SecretKeySpec cryptoKey = new SecretKeySpec(cryptoSecret.getBytes(), cryptoAlgorithm.split("/")[0]);
        cipher.init(Cipher.ENCRYPT_MODE, cryptoKey);
        bytes = cipher.doFinal(bytes);

        // extract the Initialization Vector if the crypotAlgorithm is not of the form "algo" but "algo/mode/padding"
        boolean useInitializationVector = cryptoAlgorithm.indexOf('/') < 0 ? false : !"ECB".equals(cryptoAlgorithm.split("/")[1].toUpperCase());
        if (useInitializationVector) {
            byte[] iv = cipher.getIV();
            // The layout is one length byte, then the IV, then the ciphertext. A 16-byte IV with
            // 32 bytes of ciphertext gives 49 bytes, with the first byte set to 16.
            byte[] output = new byte[iv.length + 1 + bytes.length];
            output[0] = (byte) iv.length;
            System.arraycopy(iv, 0, output, 1, iv.length);
            System.arraycopy(bytes, 0, output, 1 + iv.length, bytes.length);
            bytes = output;
        }
        return Base64.encodeBytes(bytes, 0, bytes.length, Base64.URL_SAFE);
    }
}
