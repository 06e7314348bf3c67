package se.valvifen.cellatlas.controller

/**
 * One row of the navigation drawer: its title, which StartActivity matches a click by, and its icon.
 */
data class DrawerRowItem(val title: String, val iconRes: Int)
