package se.valvifen.cellatlas.controller

/**
 * A fragment that decides for itself what Back does. StartActivity pops the back stack only when it returns true.
 */
interface BackPressedListener {
    /**
     * Return false to keep Back from leaving this screen.
     */
    fun onBackPressed(): Boolean
}
