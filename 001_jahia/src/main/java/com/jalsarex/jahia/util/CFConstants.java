/*
 * Gathers the string constants the module shares: mount point names joined to a site path, node
 * type and mixin names from the pay, store, storemix and platform namespaces, product type codes
 * and exception type names. Fields declared in an interface are implicitly public, static and
 * final, so each String literal here is a compile-time constant that callers inline, and a changed
 * value only takes effect in classes recompiled against it. CFFunctions joins the two mount point
 * names to a site path to reach the pay and store content trees.
 */
package com.jalsarex.jahia.util;

/**
 * Constant Pool.
 */
public interface CFConstants {

  // --- Mount Points
  String PAY_MOUNT_POINT = "cf-pay";
  /**
   * getStoreMountPoint returns site.getPath() + "/" + this value, so a site at /sites/demo maps to
   * /sites/demo/cf-store; getPayMountPoint builds the pay path the same way from PAY_MOUNT_POINT,
   * and renaming either value moves where those helpers point.
   */
  String STORE_MOUNT_POINT = "cf-store";

  // --- Pay Types
  // ROOT
  String PAY_TYPE_ROOT = "pay:rootContent";
  // COUNTRIES
  String PAY_TYPE_COUNTRIES = "pay:countries";
  /**
   * Billing and shipping country lists get their own type names besides the generic pay:countries,
   * so each kind of list can be told apart by its node type alone.
   */
  String PAY_TYPE_BILLING_COUNTRIES = "pay:billingCountries";
  String PAY_TYPE_SHIPPING_COUNTRIES = "pay:shippingCountries";
  String PAY_TYPE_COUNTRY = "pay:country";
  String PAY_TYPE_STATE = "pay:state";
  String PAY_TYPE_SUBSTATE = "pay:subState";
  // USERS
  String PAY_TYPE_USERS = "pay:users";
  String PAY_TYPE_USER = "pay:user";
  String PAY_TYPE_BILLING_ADDRESS = "pay:billingAddress";
  String PAY_TYPE_SHIPPING_ADDRESS_LIST = "pay:shippingAddressList";
  String PAY_TYPE_SHIPPING_ADDRESS = "pay:shippingAddress";
  String PAY_TYPE_TRANSACTION = "pay:transaction";
  String PAY_TYPE_CART = "pay:cart";
  String PAY_TYPE_CART_ITEM = "pay:cartItem";
  String PAY_TYPE_REGISTERED_CART_ITEM = "pay:registeredCartItem";
  // SHIPPING PRICES
  String PAY_TYPE_SHIPPING_PRICE_LIST = "pay:shippingPriceList";
  String PAY_TYPE_SHIPPING_PRICE = "pay:shippingPrice";
  // EDITORIAL CONTENT
  String JNT_TYPE_EDITORIAL_CONTENT = "jmix:editorialContent";

  // --- Store Types
  // ROOT
  String STORE_TYPE_ROOT = "store:rootContent";
  // CATEGORIES
  String STORE_TYPE_CATEGORIES = "store:categories";
  String STORE_TYPE_CATEGORY = "store:category";
  // BRANDS
  String STORE_TYPE_BRANDS = "store:brands";
  String STORE_TYPE_BRAND = "store:brand";
  // TAGS
  String STORE_TYPE_TAGS = "store:tags";
  String STORE_TYPE_TAG = "store:tag";
  // COUNTRIES
  String STORE_TYPE_COUNTRIES = "store:countries";
  String STORE_TYPE_COUNTRY = "store:country";
  // CURRENCIES
  String STORE_TYPE_CURRENCIES = "store:currencies";
  String STORE_TYPE_CURRENCY = "store:currency";
  // PRODUCTS
  String STORE_TYPE_PRODUCTS = "store:products";
  String STORE_TYPE_PRODUCT = "store:product";
  String STORE_TYPE_RESOURCES = "store:resources";
  String STORE_TYPE_RESOURCE = "store:resource";
  String STORE_TYPE_SKU_RESOURCES = "store:skuResources";
  String STORE_TYPE_SKU_RESOURCE = "store:skuResource";
  String STORE_TYPE_FEATURE_LIST = "store:featureList";
  String STORE_TYPE_FEATURE = "store:feature";
  String STORE_TYPE_PROPERTY_LIST = "store:propertyList";
  String STORE_TYPE_PROPERTY = "store:property";
  // TOPICS
  String STORE_TYPE_COMMENTS = "jnt:topic";
  /**
   * Comments reuse the platform's jnt:topic and jnt:post types, while store:post is a separate
   * post type in the store namespace.
   */
  String STORE_TYPE_COMMENT = "jnt:post";
  String STORE_TYPE_COMMENT_STORE = "store:post";
  // SKUS
  String STORE_TYPE_SKUS = "store:skus";
  /**
   * calculateSkuInfos in CFFunctions reaches a product's SKUs through a child node named skus and
   * each SKU's resources through a child named resources; it matches those node names, not these
   * type strings.
   */
  String STORE_TYPE_SKU = "store:sku";
  /**
   * calculateSkuInfos looks for children named variation1, variation2 and variation3 on each SKU,
   * and only a missing variation1 marks the SKU as having no variation; this node type plays no
   * part in that check.
   */
  String STORE_TYPE_VARIATION = "store:variation";
  String STORE_TYPE_STOCKS = "store:stocks";
  String STORE_TYPE_STOCK = "store:stock";
  String STORE_TYPE_STOCK_BY_DATE = "store:stockByDateTime";
  // INTRA DAY PERIODS
  String STORE_TYPE_INTRA_DAY_PERIODS = "store:intraDayPeriods";
  String STORE_TYPE_INTRA_DAY_PERIOD = "store:intraDayPeriod";
  // DATE PERIODS
  String STORE_TYPE_DATE_PERIODS = "store:datePeriods";
  String STORE_TYPE_DATE_PERIOD = "store:datePeriod";
  // SUGGESTIONS
  String STORE_TYPE_SUGGESTIONS = "store:suggestions";
  String STORE_TYPE_SUGGESTION = "store:suggestion";
  // WISHLISTS
  String STORE_TYPE_WISHLIST_LIST = "store:wishlistList";
  /**
   * Each wish entity has a collection type with a List suffix and an entry type without it, as in
   * wishlistList and wishlist.
   */
  String STORE_TYPE_WISHLIST = "store:wishlist";
  String STORE_TYPE_WISHIDEA_LIST = "store:wishIdeaList";
  String STORE_TYPE_WISHIDEA = "store:wishIdea";
  String STORE_TYPE_WISHITEM_LIST = "store:wishItemList";
  String STORE_TYPE_WISHITEM = "store:wishItem";
  String STORE_TYPE_WISHCATEGORY_LIST = "store:wishCategoryList";
  String STORE_TYPE_WISHCATEGORY = "store:wishCategory";
  String STORE_TYPE_WISHBRAND_LIST = "store:wishBrandList";
  String STORE_TYPE_WISHBRAND = "store:wishBrand";
  // Promotions
  String STORE_TYPE_PROMOTIONS = "store:promotions";
  String STORE_TYPE_PROMOTION = "store:promotion";

  // --- Store Mixins
  // CATEGORY SELECTION
  String STORE_MIXIN_CATEGORY_SELECTION = "storemix:categorySelection";
  String STORE_MIXIN_CATEGORY_ANCESTOR = "storemix:categoryAncestor";
  // BRANDS SELECTION
  String STORE_MIXIN_BRAND_SELECTION = "storemix:brandSelection";
  // TAGS SELECTION
  String STORE_MIXIN_TAG_SELECTION = "storemix:tagSelection";
  // PROMOTIONS SELECTION
  String STORE_MIXIN_PROMOTION_SELECTION = "storemix:promotionSelection";

  // --- Session attributes
  // targetUrlBeforeAuthentication
  String SESSION_TARGET_USER_BEFORE_AUTHENTICATION = "__cf_targetUrlBeforeAuthentication";
  // User connection infos
  String SESSION_CONNECTED_USER_INFOS = "__cf_connecterUserInfos";
  // User transactions research params
  String SESSION_SEARCH_TRANSACTIONS_PARAMS = "__cf_searchTransactionsParams";
  // User transaction infos
  String SESSION_TRANSACTION_INFOS = "__cf_transaction_infos";
  // Current Wishlist list UUID
  String SESSION_WISHLIST_LIST_UUID = "__cf_wishlist_list_uuid";
  // Current Wishlist UUID
  String SESSION_WISHLIST_UUID = "__cf_wishlist_uuid";
  // Store country code (for currency)
  String SESSION_SELECTED_STORE_COUNTRY = "__cf_selectedStoreCountry";
  // Store Currency code
  String SESSION_SELECTED_STORE_CURRENCY_CODE = "__cf_selectStoreCurrencyCode";
  // Store Currency rate
  String SESSION_SELECTED_STORE_CURRENCY_RATE = "__cf_currency_rate";
  // Target url
  String SESSION_TARGET_URL = "__cf_target_url";
  // Shipping info
  String SESSION_SHIPPING_INFO = "__cf_shipping_info";
  // cart.validate.uuid
  String SESSION_CART_VALIDATE_UUID = "__cf_cart.validate.uuid";
  // selectedShippingAddress
  String SESSION_SELECTED_SHIPPING_ADDRESS = "__cf_selectedShippingAddress";
  // Product list into cart
  String SESSION_PRODUCT_LIST_INTO_CART = "__cf_product_list_into_cart";
  // cart
  String SESSION_CART = "cart";

  // --- Cache part tracking
  String CACHE_KEY_PART_TRACKING = "__cf_cache_key_part_tracking";


  // --- Product types
  String PRODUCT_CALENDAR_DATE_ONLY = "DATE_ONLY";
  /**
   * Product calendar and product type codes are plain upper-case words, not namespaced node type
   * names.
   */
  String PRODUCT_CALENDAR_DATE_TIME = "DATE_TIME";
  String PRODUCT_TYPE_SERVICE = "SERVICE";

  // --- Exception types
  String MIN_MAX_QUANTITY_EXCEPTION = "MinMaxQuantityException";
  /**
   * Exception type names are held as plain strings equal to their class-style names, so any
   * comparison against them has to match the exact string.
   */
  String DATE_IS_NULL_EXCEPTION = "DateIsNullException";
  String UNSALEABLE_DATE_EXCEPTION = "UnsaleableDateException";
  String NOT_ENOUGH_REGISTERED_CART_ITEM_EXCEPTION = "NotEnoughRegisteredCartItemException";
  String INSUFFICIENT_STOCK_CART_ITEM_EXCEPTION = "InsufficientStockCartItemException";
  String INSUFFICIENT_STOCK_COUPON_EXCEPTION = "InsufficientStockCouponException";
  String INSUFFICIENT_STOCK_EXCEPTION = "InsufficientStockException";
  String DUPLICATE_EXCEPTION = "DuplicateException";
  String NOT_FOUND_EXCEPTION = "NotFoundException";
  String NOT_AUTHORIZED_EXCEPTION = "NotAuthorizedException";
  String COMMENT_ALREADY_EXISTS_EXCEPTION = "CommentAlreadyExistsException";
  String INVALID_MERCHANT_ACCOUNT_EXCEPTION = "InvalidMerchantAccountException";
  String INACTIVE_MERCHANT_EXCEPTION = "InactiveMerchantException";
  String TOO_MANY_LOGIN_ATTEMPTS_EXCEPTION = "TooManyLoginAttemptsException";
  String INACTIVE_ACCOUNT_EXCEPTION = "InactiveAccountException";
  String INVALID_PASSWORD_ERROR_EXCEPTION = "InvalidPasswordErrorException";
  String ACCOUNT_DOES_NOT_EXIST_EXCEPTION = "AccountDoesNotExistException";
  String ACCOUNT_ADDRESS_DOES_NOT_EXIST_EXCEPTION = "AccountAddressDoesNotExistException";
  /**
   * This entry and the two that follow end in Error rather than Exception, so a check on the name
   * suffix would not treat them like the others.
   */
  String ACCOUNT_WITH_SAME_EMAIL_ADDRESS_ALREADY_EXISTS_ERROR =
      "AccountWithSameEmailAddressAlreadyExistsError";
  String NO_PASSWORD_PROVIDED_ERROR = "NoPasswordProvidedError";
  String PASSWORDS_DO_NOT_MATCH_ERROR = "PasswordsDoNotMatchError";
  String INVALID_INPUT_EXCEPTION = "InvalidInputException";
  String INVALID_DATE_FORMAT_EXCEPTION = "InvalidDateFormatException";
  String COUNTRY_DOES_NOT_EXIST_EXCEPTION = "CountryDoesNotExistException";
  String TOKEN_EXPIRED_EXCEPTION = "TokenExpiredException";
  String INVALID_PHONE_NUMBER_EXCEPTION = "InvalidPhoneNumberException";
  String ACCOUNT_NOT_CONFIRMED_EXCEPTION = "AccountNotConfirmedException";
  /**
   * Unlike the names above, this value carries neither an Exception nor an Error suffix.
   */
  String SHIPPING_INTERNATIONAL_UNAUTHORIZED = "ShippingInternationalUnauthorized";

}
