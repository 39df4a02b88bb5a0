/*
 * Turns coordinates into a place, or a city and country into candidate places, using the public
 * OpenStreetMap geocoding service. Each call fetches JSON text, reads the address object, and
 * fills Place values by taking the first non-blank of an ordered list of address keys. reverse()
 * gives up with null when the address lacks a settlement or country. search() instead falls back
 * to the values the caller queried.
 */
package com.zalneria.app.net

import com.zalneria.app.data.BBox
import com.zalneria.app.data.LatLon
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.Locale

object Geocoder {
    // Reverse-geocode a point to the first named place in its address (city, town, village, …)
    // and its country. Returns null if either is missing. Network — call off main.
    @Throws(IOException::class, JSONException::class)
    fun reverse(lat: Double, lon: Double): Place? {
        // Locale.US keeps a '.' decimal separator on any device, e.g. 48.1 becomes
        // "&lat=48.100000".
        val url = "https://nominatim.openstreetmap.org/reverse?format=jsonv2" +
                String.format(Locale.US, "&lat=%.6f&lon=%.6f", lat, lon) +
                "&zoom=10&addressdetails=1&accept-language=en"
        val o = JSONObject(Http.getText(url))
        if (o.has("error")) return null
        val a = o.optJSONObject("address") ?: return null
        // optString yields "" for absent keys, which the blank check skips. An address holding
        // only village and state therefore yields the village.
        val city = listOf("city", "town", "village", "municipality", "county", "state_district", "state")
            .firstNotNullOfOrNull { a.optString(it).takeIf { v -> v.isNotBlank() } } ?: return null
        val country = a.optString("country").takeIf { it.isNotBlank() } ?: return null
        // Label: display_name, else "<city>, <country>".
        val label = o.optString("display_name", "$city, $country")
        // The box is ±0.05 degrees around the queried point, not taken from the response. The
        // admin list keeps key order and drops blank keys.
        return Place(label, city, country, a.optString("country_code"),
            LatLon(lat, lon), BBox(lat - 0.05, lon - 0.05, lat + 0.05, lon + 0.05),
            listOf("state", "region", "province", "state_district", "county").mapNotNull {
                a.optString(it).takeIf { v -> v.isNotBlank() }
            })
    }

    @Throws(IOException::class, JSONException::class)
    fun search(city: String, country: String): List<Place> {
        val query = "city=${Http.enc(city)}&country=${Http.enc(country)}"
        val url = "https://nominatim.openstreetmap.org/search?format=jsonv2&addressdetails=1&limit=6&accept-language=en&$query"
        val arr = JSONArray(Http.getText(url))
        // The free-form query is tried only when the structured one returns no results at all.
        if (arr.length() == 0) {
            // Free-form fallback when the structured city=/country= query finds nothing.
            val q = Http.enc("$city, $country")
            val url2 = "https://nominatim.openstreetmap.org/search?format=jsonv2&addressdetails=1&limit=6&accept-language=en&q=$q"
            return parse(JSONArray(Http.getText(url2)), city, country)
        }
        return parse(arr, city, country)
    }

    // Missing settlement or country names fall back to the queried city and country.
    private fun parse(arr: JSONArray, city: String, country: String): List<Place> = buildList {
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val a = o.optJSONObject("address")
            // The address is optional here, but a missing display_name, lat, lon or boundingbox
            // throws JSONException.
            val bb = o.getJSONArray("boundingbox") // [minlat, maxlat, minlon, maxlon]
            add(Place(
                displayName = o.getString("display_name"),
                city = listOf("city", "town", "village", "municipality", "county", "state")
                    .firstNotNullOfOrNull { a?.optString(it)?.takeIf { v -> v.isNotBlank() } } ?: city,
                country = a?.optString("country")?.takeIf { it.isNotBlank() } ?: country,
                countryCode = a?.optString("country_code") ?: "",
                center = LatLon(o.getString("lat").toDouble(), o.getString("lon").toDouble()),
                bbox = BBox(bb.getString(0).toDouble(), bb.getString(2).toDouble(),
                    bb.getString(1).toDouble(), bb.getString(3).toDouble()),
                regions = a?.let { addr ->
                    listOf("state", "region", "province", "state_district", "county")
                        .mapNotNull { addr.optString(it).takeIf { v -> v.isNotBlank() } }
                } ?: emptyList(),
            ))
        }
    }
}
