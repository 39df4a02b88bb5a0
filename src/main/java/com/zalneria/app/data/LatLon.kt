/*
 * A point in degrees of latitude and longitude.
 */
package com.zalneria.app.data

data class LatLon(val lat: Double, val lon: Double)
