/*
 * Decides whether a new location is far enough from a saved one to warrant a request, measuring
 * the great-circle distance in statute miles. needRequest is the only public entry, the private
 * helpers keep no state, and the context parameter is passed along but never read.
 */
package com.app.beatbox_chatter.managers

import android.content.Context
import android.location.Location

class BCUtils {

    companion object {
        @JvmStatic
        fun needRequest(savedLocation: Location, newLocation: Location, context: Context): Boolean {
            // The threshold is in miles, so a gap of more than 500 miles returns true and exactly
            // 500 returns false.
            return distance(savedLocation, newLocation, context) > 500
        }

        // Great-circle distance; degrees of arc converted to statute miles (60 nautical miles per degree)
        private fun distance(savedLocation: Location, newLocation: Location, context: Context): Double {
            val theta = savedLocation.longitude - newLocation.longitude
            // Spherical law of cosines: dist is the cosine of the central angle between the two
            // points.
            val dist = Math.sin(deg2rad(savedLocation.latitude)) * Math.sin(deg2rad(newLocation.latitude)) +
                    Math.cos(deg2rad(savedLocation.latitude)) * Math.cos(deg2rad(newLocation.latitude)) *
                    Math.cos(deg2rad(theta))
            // For identical points, rounding can push dist just past 1, where acos gives NaN; NaN
            // > 500 is false.
            val acos: Double = Math.acos(dist)
            val degrees = rad2deg(acos)
            // One degree of arc gives 1 * 60 * 1.1515 = 69.09 miles.
            return degrees * 60 * 1.1515
        }

        private fun deg2rad(deg: Double): Double {
            return deg * Math.PI / 180.0
        }

        private fun rad2deg(rad: Double): Double {
            return rad * 180.0 / Math.PI
        }
    }

}
