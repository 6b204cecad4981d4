/*
 * Fetches country, state (admin1) and sub-state (admin2) data, plus the shipping and billing
 * country lists, from the server through a PayClient. Each static method builds a GET URL under
 * /country with client.initUrlGet, runs it with client.invoke and unwraps the body as a
 * JsonSource. Lookups of a single entry read the result as an object, while the list endpoints
 * read it as an array. Every method returns null when invoke gives null or an unsuccessful result,
 * so callers must check for null rather than catch an error.
 */
package com.jalsarex.jahia.client.country;

import com.jalsarex.jahia.client.PayClient;
import com.jalsarex.jahia.client.ServerResult;
import com.jalsarex.jahia.client.url.ServerUrlGet;
import com.jalsarex.jahia.json.JsonSource;

import org.json.JSONException;

public class CountryClient {
	public static JsonSource getCountry(PayClient client, String countryCode) throws JSONException {
		// The code is appended to the path as given, so for "FR" the request goes to
		// /country/country/FR.
		final ServerUrlGet url = client.initUrlGet("/country/country/" + countryCode);
		final ServerResult result = client.invoke(url);
		if (result != null && result.isSuccess()) {
			return result.getResultAsObject();
		} else {
			return null;
		}
	}

	public static JsonSource getState(PayClient client, String countryCode, String stateCode)
			throws JSONException {
		// The state is nested under its country: for "FR" and "IDF" the path is
		// /country/country/FR/admin1/IDF.
		final ServerUrlGet url = client.initUrlGet("/country/country/" + countryCode + "/admin1/"
				+ stateCode);
		final ServerResult result = client.invoke(url);
		if (result != null && result.isSuccess()) {
			return result.getResultAsObject();
		} else {
			return null;
		}
	}

	public static JsonSource getSubState(PayClient client, String countryCode, String subStateCode)
			throws JSONException {
		final ServerUrlGet url = client.initUrlGet("/country/country/" + countryCode + "/admin2/"
				+ subStateCode);
		final ServerResult result = client.invoke(url);
		if (result != null && result.isSuccess()) {
			return result.getResultAsObject();
		} else {
			return null;
		}
	}

	/**
	 * @return the list of countries where shipping is available
	 * @throws JSONException
	 */
	public static JsonSource getShippingCountries(PayClient client) throws JSONException {
		final ServerUrlGet url = client.initUrlGet("/country/countries-for-shipping");
		final ServerResult result = client.invoke(url);
		if (result != null && result.isSuccess()) {
			return result.getResultAsArray();
		} else {
			return null;
		}
	}

	/**
	 * Returns the list of countries where billing is available
	 * 
	 * @throws JSONException
	 */
	public static JsonSource getBillingCountries(PayClient client) throws JSONException {
		final ServerUrlGet url = client.initUrlGet("/country/countries-for-billing");
		final ServerResult result = client.invoke(url);
		if (result != null && result.isSuccess()) {
			return result.getResultAsArray();
		} else {
			return null;
		}
	}

	public static JsonSource getStatesByCountryCode(PayClient client, String countryCode)
			throws JSONException {
		final ServerUrlGet url = client.initUrlGet("/country/admins1/" + countryCode);
		final ServerResult result = client.invoke(url);
		if (result != null && result.isSuccess()) {
			return result.getResultAsArray();
		} else {
			return null;
		}
	}

	public static JsonSource getSubStatesByStateCode(PayClient client, String stateCode)
			throws JSONException {
		// Only the state code reaches the server, and no country narrows this lookup.
		final ServerUrlGet url = client.initUrlGet("/country/admins2/" + stateCode);
		final ServerResult result = client.invoke(url);
		if (result != null && result.isSuccess()) {
			return result.getResultAsArray();
		} else {
			return null;
		}
	}
}
