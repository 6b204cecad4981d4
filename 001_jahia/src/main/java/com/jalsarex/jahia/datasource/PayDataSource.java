/*
 * Payment-side datasource adding typed operations to the generic routing: flushing billing,
 * shipping and user data, caching and fetching countries with their states and substates, and
 * reading the selected shipping address. Each call delegates to a dedicated sub-datasource field,
 * passing this datasource and the shared client. Those fields are set through their own setters,
 * separately from the routing list, so both must be configured. Results wrapped in
 * SystemNameAndData are unwrapped to their data, and a null result passes through as null.
 */
package com.jalsarex.jahia.datasource;

import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.datasource.pay.BillingAddressSubDataSource;
import com.jalsarex.jahia.datasource.pay.CountriesSubDataSource;
import com.jalsarex.jahia.datasource.pay.ShippingAddressSubDataSource;
import com.jalsarex.jahia.datasource.pay.UserSubDataSource;
import com.jalsarex.jahia.json.JsonSource;
import com.jalsarex.jahia.util.ExternalDataProperties;

import org.json.JSONException;

/**
 * Jalsarex External Data Source for use as a mounted repository in JCR.
 * 
 */
public class PayDataSource extends AbstractExternalDataSource<PayClient> {

	/**
	 * Each of these four fields must be set before the matching operation is called, since every
	 * call dereferences it directly.
	 */
	private CountriesSubDataSource countriesDS;
	private BillingAddressSubDataSource billingAddressDS;
	private ShippingAddressSubDataSource shippingAddressDS;
	private UserSubDataSource userDS;

	public void flushBillingAddress() {
		billingAddressDS.flushBillingAddress(this);
	}

	public void flushShippingAddressList() {
		shippingAddressDS.flushShippingAddressList(this);
	}

	public void flushUser() {
		userDS.flushUser(this);
	}

	/**
	 * Ajouter un pays en cache.
	 * Ajoute le pays au système et retourne l'objet créé
	 * 
	 * @param json le pays au format JSON
	 * @return les données du pays, ou null
	 * @throws JSONException
	 */
	public ExternalDataProperties storeCountryIntoCache(JsonSource json) throws JSONException {
		// Hands the parsed country to the countries sub-datasource and keeps only the data part of
		// what it stores.
		final AbstractExternalSubDataSource.SystemNameAndData country = countriesDS.storeCountryIntoCache(this, json);
		return (country != null) ? country.getData() : null;
	}

	public ExternalDataProperties getCountry(String countryCode) throws JSONException {
		AbstractExternalSubDataSource.SystemNameAndData data = countriesDS.getCountry(this, client, countryCode);
		return (data != null) ? data.getData() : null;
	}

	public ExternalDataProperties getState(String countryCode, String stateCode) throws JSONException {
		AbstractExternalSubDataSource.SystemNameAndData data = countriesDS.getState(this, client, countryCode, stateCode);
		return (data != null) ? data.getData() : null;
	}

	/**
	 * Codes are passed in hierarchy order, country then state then substate, each narrowing the
	 * previous level.
	 */
	public ExternalDataProperties getSubState(String countryCode, String stateCode, String substateCode) throws JSONException {
		AbstractExternalSubDataSource.SystemNameAndData data = countriesDS.getSubState(this, client, countryCode, stateCode, substateCode);
		return (data != null) ? data.getData() : null;
	}

	public ExternalDataProperties getSelectedShippingAddress() throws JSONException {
		return shippingAddressDS.getSelectedShippingAddress(this, client);
	}

	public void setCountriesDS(CountriesSubDataSource countriesDS) {
		this.countriesDS = countriesDS;
	}

	public void setBillingAddressDS(BillingAddressSubDataSource billingAddressDS) {
		this.billingAddressDS = billingAddressDS;
	}

	public void setShippingAddressDS(ShippingAddressSubDataSource shippingAddressDS) {
		this.shippingAddressDS = shippingAddressDS;
	}

	public void setUserDS(UserSubDataSource userDS) {
		this.userDS = userDS;
	}

}
