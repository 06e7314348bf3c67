package se.valvifen.cellatlas.controller

import androidx.fragment.app.Fragment

/**
 * Shows a fragment in the activity's container under the given tag. With pop false the fragment is added over the
 * current one instead of replacing it.
 */
interface FragmentNavigator {
    /**
     * Callers pass the fragment's class name as the tag, and look it up by that tag.
     */
    fun navigateToFragment(fragment: Fragment, name: String, addToBackStack: Boolean)

    fun navigateToFragment(fragment: Fragment, name: String, addToBackStack: Boolean, pop: Boolean)
}
