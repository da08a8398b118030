package com.evtevik.android.customs;

import android.location.Address;

import com.evtevik.android.MyApplication;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The reverse geocoder used when the platform Geocoder finds nothing. It asks the geocoding web
 * service at MyApplication.GEOCODE_URL (Google Geocoding API JSON form) and blocks, so it runs off
 * the main thread.
 */
public class MyGeocoder {

	/**
	 * @return at most maxResults addresses for the point, nearest first
	 */
	public static List<Address> getFromLocation(double pLatitude, double pLongitude, int pMaxResults) throws IOException {
		URL url = new URL(MyApplication.GEOCODE_URL + "?latlng=" + pLatitude + "," + pLongitude);
		JsonObject json;
		try (InputStreamReader in = new InputStreamReader(url.openStream(), "UTF-8")) {
			json = JsonParser.parseReader(in).getAsJsonObject();
		}
		List<Address> addresses = new ArrayList<Address>();
		JsonArray results = json.has("results") ? json.getAsJsonArray("results") : new JsonArray();
		for (int i = 0; i < results.size() && addresses.size() < pMaxResults; i++) {
			Address address = new Address(Locale.getDefault());
			for (JsonElement c : results.get(i).getAsJsonObject().getAsJsonArray("address_components")) {
				JsonObject component = c.getAsJsonObject();
				String name = component.get("long_name").getAsString();
				for (JsonElement type : component.getAsJsonArray("types")) {
					switch (type.getAsString()) {
					case "locality": address.setLocality(name); break;
					case "sublocality": address.setSubLocality(name); break;
					case "administrative_area_level_1": address.setAdminArea(name); break;
					case "administrative_area_level_2": address.setSubAdminArea(name); break;
					case "country":
						address.setCountryName(name);
						address.setCountryCode(component.get("short_name").getAsString());
						break;
					}
				}
			}
			addresses.add(address);
		}
		return addresses;
	}
}
