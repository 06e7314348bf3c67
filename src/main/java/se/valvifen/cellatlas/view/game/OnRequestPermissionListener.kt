package se.valvifen.cellatlas.view.game

/**
 * A fragment that asks for a permission through the activity; StartActivity hands it the result.
 */
interface OnRequestPermissionListener {
    /**
     * grantResults may be empty when the request was interrupted.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
}
