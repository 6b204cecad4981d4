/*
 * Adds a repository SKU to the store cart after checking the SKU's per-order maximum against what
 * the cart already holds. The SKU node supplies the limit, id and prices. Its enclosing
 * store:product supplies the calendar type, which decides whether a date or a date-time choice is
 * required. Request parameters give the quantity, the chosen date and any number of registered
 * cart item entries, which are packed into an AddItemToCartCommand and sent through the store
 * client. On success the cached cart is flushed and the JSON reply carries the formatted line
 * price; failures become a localized message under cart.addItem.error.
 */
package com.jalsarex.jahia.action.cart;

import com.jalsarex.jahia.action.AbstractCFAction;
import com.jalsarex.jahia.client.StoreClient;
import com.jalsarex.jahia.client.cart.CartClient;
import com.jalsarex.jahia.client.cart.cmd.AddItemToCartCommand;
import com.jalsarex.jahia.client.cart.exception.AddItemToCartException;
import com.jalsarex.jahia.factory.StoreProviderFactory;
import com.jalsarex.jahia.json.JsonSource;

import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jahia.bin.ActionResult;
import org.jahia.services.content.JCRContentUtils;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRSessionWrapper;
import org.jahia.services.render.RenderContext;
import org.jahia.services.render.Resource;
import org.jahia.services.render.URLResolver;
import org.json.JSONObject;

public class AddItemToCartAction extends AbstractCFAction {

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JSONObject json = new JSONObject();
        try {
            // 1. check the maximum order quantity
            JCRNodeWrapper skuNode = resource.getNode();
            // A maxOrder of -1 means no limit, and the cart check below is skipped.
            long maxOrder = skuNode.getProperty("maxOrder").getLong();
            // The product node is the nearest store:product ancestor of the SKU node.
            JCRNodeWrapper productNode = JCRContentUtils.getParentOfType(skuNode, "store:product");
            String calendarType = productNode.getPropertyAsString("calendarType");
            // getQuantity and getChoiceDate throw AddItemToCartException on bad input, so
            // validation fails before any store call is made.
            int quantity = getQuantity(parameters);
            Calendar date = getChoiceDate(parameters, renderContext, calendarType);
            String datePattern = getDatePattern(renderContext);

            if (maxOrder != -1) {
                // Stays 0 when the cart holds none of this SKU; if several items match, the
                // quantity of the last match is kept.
                long ordredQuantity = 0;
                StoreProviderFactory storeProviderFactory = StoreProviderFactory.getInstance();
                // This client comes from the factory keyed by the site identifier, not from
                // getStoreClient.
                StoreClient client = storeProviderFactory.getClient(renderContext.getSite().getIdentifier());
                JsonSource cart = CartClient.getCart(client);
                // A cart without cartItemVOs is treated as holding none of this SKU.
                if (cart.get("cartItemVOs").isNotNull()) {
                    JsonSource jsonCartItemsVOs = cart.get("cartItemVOs");
                    for (int i = 0; i < jsonCartItemsVOs.size(); i++) {
                        JsonSource jsonSku = jsonCartItemsVOs.get(i);
                        if (jsonSku.isNotNull()) {
                            String ordredSku = jsonSku.get("skuId").getString();
                            // Ids are compared as strings, so the cart's skuId must equal the text
                            // of the node's id property exactly.
                            if (ordredSku.equals(skuNode.getProperty("id").getString())) {
                                ordredQuantity = jsonSku.get("quantity").getLong();
                            }
                        }
                    }
                }
                long quantityToAdd = ordredQuantity + quantity;
                // With maxOrder 5, 3 already in the cart and 3 requested, the total is 6, which
                // exceeds 5 and throws; this leads to key cart.addItem.error.quantity.exceeded.
                if (quantityToAdd > maxOrder) {
                    throw new AddItemToCartException("quantity.exceeded");
                }
            }

            // 2. build command
            AddItemToCartCommand cmd = new AddItemToCartCommand();
            // The product URL is built from the product node, not from the SKU node.
            cmd.setProductUrl(buildURL(req, renderContext, resource, productNode, true));
            cmd.setSkuId(skuNode.getProperty("id").getLong());
            cmd.setQuantity(quantity);
            cmd.setDateTime(date);
            long salePrice = skuNode.getProperty("salePrice").getLong();
            long price = skuNode.getProperty("price").getLong();
                String priceStr = null;
            // A salePrice of 0 means there is no sale price, so the regular price is used.
            if (salePrice == 0) {
                priceStr = String.format("%s", price);
            } else  {
                priceStr = String.format("%s", salePrice);
            }

            // 3. registeredCartItem properties
            int index = 0;
            // Entries are read as indexed parameter groups from 0 upward. The loop stops at the
            // first index whose email is empty or missing, so a gap in the indexes ends the
            // reading.
            while (StringUtils.isNotEmpty(getParameter(parameters, "registeredCartItem[" + index + "].email"))) {
                AddItemToCartCommand.RegisteredCartItem registeredCartItem = new AddItemToCartCommand.RegisteredCartItem();
                registeredCartItem.setEmail(getParameter(parameters, "registeredCartItem[" + index + "].email"));
                registeredCartItem.setFirstname(getParameter(parameters, "registeredCartItem[" + index + "].firstname"));
                registeredCartItem.setLastname(getParameter(parameters, "registeredCartItem[" + index + "].lastname"));
                registeredCartItem.setPhone(getParameter(parameters, "registeredCartItem[" + index + "].phone"));
                // The birthdate is parsed with the date-only pattern of the render context.
                registeredCartItem.setBirthdate(getCalendarParameter(parameters, "registeredCartItem[" + index + "].birthdate", datePattern));
                cmd.addRegisteredCartItem(registeredCartItem);
                index++;
            }

            // 4. execute command
            StoreClient client = getStoreClient(renderContext);
            CartClient.addItemToCart(client, cmd);

            // Flushed after the store call so that later renders of the cart show the new item.
            getStoreDataSource(renderContext).flushCart();

            // The line price is the sale price when there is one, else the price, in hundredths of
            // the currency unit, e.g. quantity 2 at 1250 gives 2500, shown as 25.00.
            String formatedPrice = formatPrice(renderContext, quantity * Long.parseLong(priceStr));
            json.put("success", true);
            json.put("formatedPrice", formatedPrice);
        } catch (AddItemToCartException ex) {
            json.put("success", false);
            // The exception's args are passed along so that the message can include values.
            json.put("msg", getMessage(renderContext, "cart.addItem.error." + ex.getMessage(), ex.getArgs()));
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            json.put("success", false);
            json.put("msg", getMessage(renderContext, "cart.addItem.error.unknown"));
        }
        return new ActionResult(HttpServletResponse.SC_OK, null, json);

    }

    /**
     * Only a quantity of 0 is rejected here, and it uses the generic unknown key.
     */
    private int getQuantity(Map<String, List<String>> parameters) throws AddItemToCartException {
        int quantity = getIntParameter(parameters, "quantity");
        if (quantity == 0) {
            throw new AddItemToCartException("unknown");
        }
        return quantity;
    }

    /**
     * DATE_TIME reads "datetime" with the date-time pattern, and DATE_ONLY reads "date" with the
     * date pattern; in both cases a null result throws. Any other calendar type, including null,
     * yields null, so the command carries no date.
     */
    private Calendar getChoiceDate(Map<String, List<String>> parameters, RenderContext renderContext, String calendarType) throws AddItemToCartException {
        if ("DATE_TIME".equals(calendarType)) {
            Calendar date = getCalendarParameter(parameters, "datetime", getDateTimePattern(renderContext));
            if (date == null) {
                throw new AddItemToCartException("unknown");
            } else {
                return date;
            }
        } else if ("DATE_ONLY".equals(calendarType)) {
            Calendar date = getCalendarParameter(parameters, "date", getDatePattern(renderContext));
            if (date == null) {
                throw new AddItemToCartException("unknown");
            } else {
                return date;
            }
        } else {
            return null;
        }
    }

    /**
     * Converts a price in hundredths into a currency string for the page locale, using the store's
     * currency code. It then puts an HTML non-breaking space entity between the code and the
     * amount. Two fraction digits are assumed whatever the currency.
     */
    private static String formatPrice(RenderContext context, long price) throws Exception {

        String res = null;
        String currencyCode = null;
        String formatPrice = null;
        int currencyFractionDigits = 2;
        BigInteger puissanceDix = BigInteger.valueOf(10).pow(currencyFractionDigits);
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(context.getMainResource().getLocale());
        currencyCode = context.getSite().getNode("store-settings").getProperty("store:currencyCode").getString();
        try {
            // Currency.getInstance throws for a code that is not a valid ISO 4217 code; the error
            // is then logged and the locale's default currency stays in effect.
            numberFormat.setCurrency(Currency.getInstance(currencyCode));

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        // For example, 2599 splits into 25 and 99, giving 25.99 as the value that is formatted.
        long entier = price / puissanceDix.longValue();
        long digit = price % puissanceDix.longValue();
        formatPrice = numberFormat.format(entier + ((double) digit / puissanceDix.longValue()));
        // If the formatted text begins with the code, the space goes after the code; otherwise it
        // goes before each occurrence of the code.
        if (formatPrice.startsWith(currencyCode)) {
            res = formatPrice.replace(currencyCode, currencyCode + "&nbsp;");
        } else {
            res = formatPrice.replace(currencyCode, "&nbsp;" + currencyCode);
        }
        return res;
    }
}
