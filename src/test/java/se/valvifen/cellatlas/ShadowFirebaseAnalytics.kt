/*
 * Robolectric shadow for FirebaseAnalytics: each logged event is recorded in a shared list that
 * tests read.
 */
package se.valvifen.cellatlas

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Test helper: notes each event that reaches the real FirebaseAnalytics.logEvent, then lets the real client run.
 */
@Implements(FirebaseAnalytics::class)
class ShadowFirebaseAnalytics {
    @RealObject
    private lateinit var realObject: FirebaseAnalytics

    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        events += name to params
        // The @Direct reflector runs the real logEvent rather than this shadow again, so the real
        // client still runs.
        reflector(Real::class.java, realObject).logEvent(name, params)
    }

    @ForType(FirebaseAnalytics::class)
    interface Real {
        @Direct
        fun logEvent(name: String, params: Bundle?)
    }

    companion object {
        /**
         * One list for the whole JVM, shared by all instances and tests and never cleared here;
         * tests take the last event or filter by name.
         */
        val events = mutableListOf<Pair<String, Bundle?>>()
    }
}
