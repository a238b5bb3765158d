/*
 * Collects named request values in one Gson JsonObject and renders them either as a JSON body or
 * as a URL-encoded key=value string. The org.json overloads copy their value by serializing it and
 * parsing the text back as Gson. Every method catches its own exceptions and logs them instead of
 * throwing.
 */
package com.cydefen.network;

import com.normetix.utils.Log;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestParams {

	private JsonObject params = null;

	public RequestParams() {
		params = new JsonObject();
	}

	public void put(String name, String value) {
		try {
			params.addProperty(name, value);
		} catch (Exception e) {
			Log.e("UpdateAccountService", "Error put", e);
		}
	}

	public void put(String name, JSONObject value) {
		try {
			JsonObject object = new JsonParser().parse(value.toString()).getAsJsonObject();
			params.add(name, object);
		} catch (Exception e) {
			Log.e("UpdateAccountService", "Error put", e);
		}
	}

	public void put(String name, JsonArray jArray) {
		try {
			params.add(name, jArray);
		} catch (Exception e) {
			Log.e("UpdateAccountService", "Error put", e);
		}
	}

	public void put(String name, JSONArray jArray) {
		try {

			JsonArray array = new JsonParser().parse(jArray.toString()).getAsJsonArray();
			params.add(name, array);
		} catch (Exception e) {
			Log.e("UpdateAccountService", "Error put", e);
		}
	}

	/**
	 * A missing key makes get return null, so the call throws, the exception is caught, and null
	 * is returned.
	 */
	public String getStringValue(String key)
	{
		try {
			return params.get(key).getAsString();
		} catch (Exception e) {
			Log.e("UpdateAccountService", "Error put", e);
		}
		return null;
	}
	
	public String toJsonString() {
		return params.toString();
	}

	/**
	 * Keys are joined in the JsonObject's key order, so a=1 and b="x y" give a=1&b=x+y; the
	 * separator is added only when another key follows. A nested object or array value makes
	 * getAsString throw, which ends the loop and returns the text built so far.
	 */
	public String toParamString() {

		StringBuilder sb = new StringBuilder();
		try {
			Iterator<String> it = params.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				String value = params.get(key).getAsString();
				sb.append(key);
				sb.append("=");
				sb.append(URLEncoder.encode(value, "UTF-8"));
				if (it.hasNext()) {
					sb.append("&");
				}
			}
		} catch (Exception e) {
			Log.e("UpdateAccountService", "Error toParamString", e);
		}
		return sb.toString();
	}
}
