package com.jalsarex.jahia.util;

import com.jalsarex.jahia.datasource.StoreDataSource;
import com.jalsarex.jahia.factory.StoreProviderFactory;
import com.jalsarex.jahia.model.SkuInfos;
import com.jalsarex.jahia.model.SkuResourceInfos;
import com.jalsarex.jahia.model.StorePrice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.jahia.modules.external.ExternalNodeImpl;
import org.jahia.services.content.JCRNodeIteratorWrapper;
import org.jahia.services.content.JCRNodeWrapper;
import org.jahia.services.content.JCRPropertyWrapper;
import org.jahia.services.content.JCRValueWrapper;
import org.jahia.services.content.decorator.JCRSiteNode;
import org.jahia.services.render.RenderContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.binding.message.Message;
import org.springframework.binding.message.MessageContext;
import org.springframework.webflow.execution.RequestContext;

/**
 * CampaignFactory custom functions.
 */
public class CFFunctions {

  private final static Logger logger = LoggerFactory.getLogger(CFFunctions.class);

  private static final String SOURCE_GLOBAL = "global";
  private static final String SEVERITY_FATAL_ERROR = "FATAL,ERROR";
  private static final String SEVERITY_INFO = "INFO";
  private static final String SEVERITY_WARNING = "WARNING";


  /**
   * Convert a number to a price.
   *
   * @return a price.
   */
  public static double convertToPrice(final long price) {
    // Scales the long by the current currency rate. With no rate in the request context the rate
    // is 0.01, so 1999 becomes 19.99. The double result is not rounded.
    return price * retrieveCurrencyRate();
  }

  /**
   * Extract a price from a node. (price and the price is free)
   *
   * @return a StorePrice.
   */
  public static StorePrice extractPrice(final JCRNodeWrapper node, final String priceProperty,
                                        final String endPriceProperty) {
    // An end price, when present, wins over the plain price and is flagged false; otherwise the
    // plain price is flagged true. Any failure here is rethrown as an unchecked RuntimeException.
    try {
      JCRPropertyWrapper priceValue = CFUtil.getProperty(node, priceProperty);
      JCRPropertyWrapper endPriceValue = CFUtil.getProperty(node, endPriceProperty);
      if (endPriceValue != null) {
        return new StorePrice(endPriceValue.getLong() * retrieveCurrencyRate(), false);
      } else {
        return new StorePrice(priceValue.getLong() * retrieveCurrencyRate(), true);
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Calculate a price.
   *
   * @return a price.
   */
  public static double calculatePrice(final long price) {
    // Same computation as convertToPrice: 500 at the default rate 0.01 gives 5.0.
    return price * retrieveCurrencyRate();
  }

  /**
   * Calculate a product price.
   *
   * @return a StorePrice.
   */
  public static StorePrice calculateProductPrice(final JCRNodeWrapper node) {
    // Product-level prices are read straight from the product node, which also supplies the tax
    // rates.
    return calculateProductPropertyPrice(node, "minPrice");
  }

  /**
   * Calculate a product sale price.
   *
   * @return a StorePrice.
   */
  public static StorePrice calculateProductSalePrice(final JCRNodeWrapper node) {
    return calculateProductPropertyPrice(node, "minSalePrice");
  }

  /**
   * Calculate a product max price.
   *
   * @return a StorePrice.
   */
  public static StorePrice calculateProductMaxPrice(final JCRNodeWrapper node) {
    return calculateProductPropertyPrice(node, "maxPrice");
  }

  /**
   * Calculate a product max sale price.
   *
   * @return a StorePrice.
   */
  public static StorePrice calculateProductMaxSalePrice(final JCRNodeWrapper node) {
    return calculateProductPropertyPrice(node, "maxSalePrice");
  }

  /**
   * Calculate a sku price.
   *
   * @param skuNode the JCR node representation of a sku
   * @return a StorePrice
   */
  public static StorePrice calculateSkuPrice(final JCRNodeWrapper productNode,
                                             final JCRNodeWrapper skuNode) {
    return calculateSkuPrice(productNode, skuNode, "price");
  }

  /**
   * Calculate a sku sale price.
   *
   * @param skuNode the JCR node representation of a sku
   * @return a StorePrice
   */
  public static StorePrice calculateSkuSalePrice(final JCRNodeWrapper productNode,
                                                 final JCRNodeWrapper skuNode) {
    return calculateSkuPrice(productNode, skuNode, "salePrice");
  }

  /**
   * Calculate infos about skus of a product.
   *
   * @param productNode the JCR node representation of the product
   * @param renderContext the render context
   * @return a SkuInfos object containing all needed information of the product
   * @throws RepositoryException
   */
  public static SkuInfos calculateSkuInfos(final JCRNodeWrapper productNode,
                                           final RenderContext renderContext) throws RepositoryException {
    // A null product gives null. The product must have a "skus" child, because JCR getNode throws
    // PathNotFoundException otherwise.
    if (productNode != null) {
      JCRNodeWrapper skusNode = productNode.getNode("skus");
      SkuInfos result = new SkuInfos();
      Map<String, SkuResourceInfos> resources = new HashMap<String, SkuResourceInfos>();

      JCRNodeIteratorWrapper skuIterator = skusNode.getNodes();
      List<SkuResourceInfos> allSkuResources = new ArrayList<SkuResourceInfos>();
      // First pass: gathers the resources of every sku into one list and records the variations,
      // before any sku is added.
      while (skuIterator.hasNext()) {
        JCRNodeWrapper skuNode = (JCRNodeWrapper) skuIterator.next();
        // get resources informations
        if (skuNode.hasNode("resources")) {
          // Each resource child is cast to ExternalNodeImpl, so a resource node of any other class
          // fails with ClassCastException.
          Node resourcesNode = skuNode.getNode("resources").getRealNode();
          NodeIterator resourcesIterator = resourcesNode.getNodes();
          while (resourcesIterator.hasNext()) {
            allSkuResources
                .add(new SkuResourceInfos((ExternalNodeImpl) resourcesIterator.next(), renderContext));
          }
        }
        // Only "variation1" to "variation3" are looked up. A sku lacking "variation1" is recorded
        // once through addNotSetVariation, while a missing "variation2" or "variation3" is
        // ignored.
        for (int i = 1; i <= 3; i++) {
          if (skuNode.hasNode("variation" + i)) {
            JCRNodeWrapper variationNode = skuNode.getNode("variation" + i);
            result.addVariation(variationNode);
          } else if (i == 1) {
            result.addNotSetVariation(skuNode);
          }
        }
      }
      result.setAllSkuResources(allSkuResources);
      // A JCR node iterator cannot be rewound, so a fresh one is taken. The second pass adds skus
      // only after all resources and variations are set.
      skuIterator = skusNode.getNodes();
      while (skuIterator.hasNext()) {
        JCRNodeWrapper skuNode = (JCRNodeWrapper) skuIterator.next();
        result.addSku(productNode, skuNode);
      }
      return result;
    }
    return null;
  }


  /**
   * Returns the cart page
   *
   * @param site The current site
   * @return The attached cart page or null if none
   */
  public static JCRNodeWrapper getCartPage(JCRSiteNode site) {
    return CFUtil.getSettingsNodeProperty(site, "store:cartPage", "store-settings");
  }

  /**
   * Returns the wishlist page
   *
   * @param site The current site
   * @return The attached wishlist page or null if none
   */
  public static JCRNodeWrapper getWishlistPage(JCRSiteNode site) {
    return CFUtil.getSettingsNodeProperty(site, "pay:wishlistPage", "pay-settings");
  }

  /**
   * Returns the checkout page
   *
   * @param site The current site
   * @return The attached checkout page or null if none
   */
  public static JCRNodeWrapper getCheckoutPage(JCRSiteNode site) {
    return CFUtil.getSettingsNodeProperty(site, "store:checkoutPage", "store-settings");
  }

  /**
   * Returns the search results page
   *
   * @param site The current site
   * @return The attached search results page or null if none
   */
  public static JCRNodeWrapper getSearchResultsPage(JCRSiteNode site) {
    return CFUtil.getSettingsNodeProperty(site, "store:searchResultsPage", "store-settings");
  }

  /**
   * Returns the login page
   *
   * @param site The current site
   * @return The attached login page or null if none
   */
  public static JCRNodeWrapper getLoginPage(JCRSiteNode site) {
    return CFUtil.getSettingsNodeProperty(site, "pay:loginPage", "pay-settings");
  }

  /**
   * Returns the my-account page
   *
   * @param site The current site
   * @return The attached my account page or null if none
   */
  public static JCRNodeWrapper getMyAccountPage(JCRSiteNode site) {
    return CFUtil.getSettingsNodeProperty(site, "pay:myAccountPage", "pay-settings");
  }

  /**
   * Returns the create-user page
   *
   * @param site The current site
   * @return The create user account page or null if none
   */
  public static JCRNodeWrapper getCreateUserPage(JCRSiteNode site) {
    return CFUtil.getSettingsNodeProperty(site, "pay:createUserPage", "pay-settings");
  }

  /**
   * Get the stock threshold infos from store settings.
   *
   * @return the value stored in the settings of the current site. If not set, it returns 0.
   */
  public static Long getOnlyXLeftThreshold(RenderContext renderContext) throws RepositoryException {
    final JCRSiteNode site = renderContext.getSite();
    // The site must have a "store-settings" node, since getNode throws when it is absent. Only the
    // property itself may be missing, which gives 0.
    if (site.getNode("store-settings").hasProperty("store:onlyXLeftThreshold")) {
      return site.getNode("store-settings").getProperty("store:onlyXLeftThreshold").getLong();
    }
    return new Long(0);
  }

  /**
   * Get the tracking key.
   *
   * @return the tracking of the site's store data source. If there is none, it returns "undefined".
   */
  public static String getTracking(RenderContext renderContext) throws RepositoryException {
    String siteIdentifier = renderContext.getSite().getIdentifier();
    StoreDataSource dataSource =
        StoreProviderFactory.getInstance().getDataSource(siteIdentifier);
    // A site with no registered store data source gets the literal "undefined" rather than null.
    if (dataSource != null) {
      return dataSource.getTracking();
    }
    return "undefined";
  }


  /**
   * Returns the calculated date depending on properties configured in node.
   *
   * @param chooseDate The hidden value of the choose radio button
   * @param node The current node
   * @return The calculated date
   * @throws RepositoryException
   */
  public static Calendar calculateDate(String chooseDate, JCRNodeWrapper node)
      throws RepositoryException {
    if ("none".equals(chooseDate)) {
      return null;
    }
    if ("fromSiteSettings".equals(chooseDate)) {
      // The site setting is followed only for nodes that are not store:storeSite. The choice in
      // "store-settings" is resolved recursively, with that settings node supplying "number",
      // "type" or "filterByCreationDateMin". For a store:storeSite node, "fromSiteSettings"
      // matches no later branch and gives null.
      if (!node.isNodeType("store:storeSite")) {
        JCRNodeWrapper site = node.getResolveSite();
        if (site.hasNode("store-settings")) {
          String siteChooseDate = site.getNode("store-settings")
              .getPropertyAsString("store:creationDateMinChoose");
          return calculateDate(siteChooseDate, site.getNode("store-settings"));
        } else {
          return null;
        }
      }
    }
    if ("calculate".equals(chooseDate)) {

      // Counts back from now: number 2 with type "week" gives 14 days ago. An unknown type leaves
      // the current time. The long is cast to int before use.
      long number = node.getProperty("number").getLong();
      String type = node.getProperty("type").getString();

      Calendar c = Calendar.getInstance();
      if ("day".equals(type)) {
        c.add(Calendar.DATE, -1 * (int) number);
      }
      if ("week".equals(type)) {
        c.add(Calendar.DATE, -7 * (int) number);
      }
      if ("month".equals(type)) {
        c.add(Calendar.MONTH, -1 * (int) number);
      }
      return c;
    }
    if ("fixe".equals(chooseDate)) {
      return node.getProperty("filterByCreationDateMin").getDate();
    }
    return null;
  }

  /**
   * Get the Datepicker format depending on java SimpleDateFormat pattern string.
   *
   * @param dateFormat The SimpleDateFormat pattern String
   */
  public static String getDatePickerFormat(final String dateFormat) {
    // Order matters: a longer token must come before any token it starts with ("yyyy" before "yy",
    // "MMMM" before "MMM" before "MM" before "M"). This is needed because replaceAll never rescans
    // replaced text. Each entry is "from|to", so "dd/MM/yyyy" becomes "dd/mm/yy".
    List<String> patterns = new ArrayList<>(Arrays.asList(new String[]{
        "yyyy|yy",
        "yy|y",
        "MMMM|MM",
        "MMM|M",
        "MM|mm",
        "M|m",
        "DDD|oo",
        "DD|o",
        "D|o",
        "EEEE|DD",
        "EEE|D"
    }));
    return replaceAll(dateFormat, patterns);
  }

  /**
   * Get errors related to global object.
   *
   * @return a list of messages.
   */
  public static String[] getGlobalErrors(RequestContext requestContext) {
    // SEVERITY_FATAL_ERROR names two levels, so both FATAL and ERROR messages are collected.
    return getMessagesBySourceAndSeverity(requestContext, SOURCE_GLOBAL, SEVERITY_FATAL_ERROR);
  }

  /**
   * Get success related to global object.
   *
   * @return a list of messages.
   */
  public static String[] getGlobalSuccess(RequestContext requestContext) {
    return getMessagesBySourceAndSeverity(requestContext, SOURCE_GLOBAL, SEVERITY_INFO);
  }

  /**
   * Get warning related to global object.
   *
   * @return a list of messages.
   */
  public static String[] getGlobalWarning(RequestContext requestContext) {
    return getMessagesBySourceAndSeverity(requestContext, SOURCE_GLOBAL, SEVERITY_WARNING);
  }

  /**
   * Get error related to a specific element.
   *
   * @return a list of messages.
   */
  public static String[] getErrorsBySource(RequestContext requestContext, String source) {
    return getMessagesBySourceAndSeverity(requestContext, source, SEVERITY_FATAL_ERROR);
  }

  /**
   * Get the pay module mount point.
   *
   * @return the mount point to access to pay module (i.e. /sites/[site key]/cf-pay)
   */
  public static String getPayMountPoint(RenderContext renderContext) throws RepositoryException {
    final JCRSiteNode site = renderContext.getSite();
    // A site at "/sites/shop" gives "/sites/shop/cf-pay".
    return site.getPath() + "/" + CFConstants.PAY_MOUNT_POINT;
  }

  /**
   * Get the store module mount point (context aware version).
   *
   * @return the mount point to access to store module (i.e. /sites/[site key]/cf-store)
   */
  public static String getStoreMountPoint(RenderContext renderContext) throws RepositoryException {
    return getStoreMountPoint(renderContext.getSite());
  }

  /**
   * Get the store module mount point (context agnostic version).
   *
   * @return the mount point to access to store module (i.e. /sites/[site key]/cf-store)
   */
  public static String getStoreMountPoint(JCRSiteNode site) throws RepositoryException {
    return site.getPath() + "/" + CFConstants.STORE_MOUNT_POINT;
  }

  /**
   * Replace in data String the String which match in patterns list.
   *
   * @return the data String after replacement.
   */
  private static String replaceAll(final String data, final List<String> patterns) {
    // An empty pattern list or empty data ends the recursion. A null data string throws
    // NullPointerException.
    if (patterns.size() == 0 || data.length() == 0) {
      return data;
    }
    // Each entry needs text on both sides of one "|". The pipe is escaped because split takes a
    // regex, and an entry like "abc|" throws ArrayIndexOutOfBoundsException.
    String tab[] = patterns.get(0).split("\\|");
    String pattern = tab[0];
    String replace = tab[1];

    int index = data.indexOf(pattern);

    // Text before the first match is handled only by the remaining patterns, and text after it by
    // the full list again. The replacement is inserted as is and never matched again, so "yyyy-MM"
    // gives "yy-mm".
    if (index > -1) {
      return replaceAll(data.substring(0, index), patterns.subList(1, patterns.size()))
          + replace
          + replaceAll(data.substring(index + pattern.length()), patterns);
    }
    return replaceAll(data, patterns.subList(1, patterns.size()));
  }

  /**
   * Retrieve messages by source and severity.
   *
   * @return a list of messages.
   */
  private static String[] getMessagesBySourceAndSeverity(final RequestContext requestContext,
                                                         final String source, final String severity) {
    List<String> result = new ArrayList<String>();
    if (requestContext != null) {
      MessageContext messageContext = requestContext.getMessageContext();
      if (messageContext != null) {
        for (Message msg : messageContext.getMessagesBySource(source)) {
          // The severity name is matched as a substring of the comma-joined list, and messages
          // with no severity are skipped. A null request or message context yields an empty array,
          // never null.
          if (msg.getSeverity() != null && severity.contains(msg.getSeverity().name())) {
            result.add(msg.getText());
          }
        }
      }
    }
    return result.toArray(new String[result.size()]);
  }

  /**
   * Returns the current currency rate
   *
   * @return The current currency rate
   */
  private static double retrieveCurrencyRate() {
    Double rate = CFRequestContext.getCurrencyRate();
    if (rate == null) {
      rate = new Double(.01);
    }
    return rate;
  }

  /**
   * Calculate a product price for a specific property.
   *
   * @param node the JCR node representation of a Jalsarex JSON product
   * @return a StorePrice
   */
  private static StorePrice calculateProductPropertyPrice(final JCRNodeWrapper node,
                                                          final String priceProperty) {
    // The product node serves as both the price source and the tax-rate source.
    return calculateSkuPrice(node, node, priceProperty);
  }


  /**
   * Calculate a sku price.
   *
   * @param skuNode the JCR node representation of a sku
   * @return a StorePrice
   */
  private static StorePrice calculateSkuPrice(final JCRNodeWrapper productNode,
                                              final JCRNodeWrapper skuNode, final String priceProperty) {
    try {
      if (skuNode == null) {
        return null;
      }
      long price = CFUtil.getProperty(skuNode, priceProperty).getLong();
      double priceInCurrency = price * retrieveCurrencyRate();
      // Tax is added on top of the converted price. For example, 1000 at rate 0.01 is 10.0, and a
      // rate of 20 gives 12.0 flagged false. When no rate applies, the untaxed 10.0 is flagged
      // true.
      JCRValueWrapper taxRates[] = CFUtil.getProperty(productNode, "taxRatesList").getValues();
      Double taxRate = getTaxRateToUse(taxRates);
      if (taxRate != null) {
        return new StorePrice(priceInCurrency + (priceInCurrency * taxRate / 100), false);
      } else {
        return new StorePrice(priceInCurrency, true);
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Return the tax rate to use depending on if there is a defined tax rate for state.
   *
   * @param taxRates The list of applied tax rates
   * @return The tax rate to use or null if the taxe is not supported.
   * @throws RepositoryException
   */
  private static Double getTaxRateToUse(JCRValueWrapper taxRates[]) throws RepositoryException {
    // Each entry is "country|state|rate", e.g. "FR||20". Entries not splitting into exactly three
    // parts are skipped, including an empty rate, since split drops trailing empty fields. The
    // first entry for the shipping country supplies the rate, but if any entry for that country
    // names a state, null is returned and no tax is added. A non-numeric rate throws
    // NumberFormatException.
    Double result = null;
    boolean existTaxRateForState = false;
    String country = CFRequestContext.getShippingInfo().getCountry();
    if (country != null && taxRates != null && taxRates.length > 0) {
      for (JCRValueWrapper taxRate : taxRates) {
        String tab[] = taxRate.getString().split("\\|");
        if (tab.length == 3) {
          if (country.equals(tab[0])) {
            if (result == null) {
              result = Double.parseDouble(tab[2]);
            }
            if (!"".equals(tab[1])) {
              existTaxRateForState = true;
            }
          }
        }
      }
    }
    return (existTaxRateForState) ? null : result;
  }

  /**
   * Returns the currency code of the current environment
   *
   * @param site The site to search in
   * @return The currency code
   */
  public static String getCurrencyCode(JCRSiteNode site) {
    // The code read from "store-settings" is stored in CFRequestContext, so later calls skip the
    // repository. On RepositoryException the error is logged, nothing is cached, and null is
    // returned.
    String currencyCode = CFRequestContext.getCurrencyCode();
    if (currencyCode == null) {
      try {
        currencyCode = site.getNode("store-settings")
            .getProperty("store:currencyCode")
            .getString();
        CFRequestContext.setCurrencyCode(currencyCode);
      } catch (RepositoryException e) {
        logger.error("Failed to get currency code", e);
      }
    }
    return currencyCode;
  }

  /**
   * Returns the country code of the current environment
   *
   * @param site The site to search in
   * @return The country code
   */
  public static String getCountryCode(JCRSiteNode site) {
    // Same lookup, caching and failure handling as getCurrencyCode, for "store:countryCode".
    String countryCode = CFRequestContext.getCountryCode();
    if (countryCode == null) {
      try {
        countryCode = site.getNode("store-settings")
            .getProperty("store:countryCode")
            .getString();
        CFRequestContext.setCountryCode(countryCode);
      } catch (RepositoryException e) {
        logger.error("Failed to get country code", e);
      }
    }
    return countryCode;
  }

}
