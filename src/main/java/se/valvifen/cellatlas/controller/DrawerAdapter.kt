/*
 * Binds the drawer's rows for its ListView: each row is inflated from drawer_row or reused, then
 * filled with the item's icon and title.
 */
package se.valvifen.cellatlas.controller

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import se.valvifen.cellatlas.R

/**
 * Shows each drawer row as its icon and title; getItem returns the DrawerRowItem.
 */
class DrawerAdapter(context: Context, items: List<DrawerRowItem>) :
    ArrayAdapter<DrawerRowItem>(context, R.layout.drawer_row, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row already holds drawer_row's children, so only its icon and title need
        // setting again.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.drawer_row, parent, false)
        val item = getItem(position)!!
        view.findViewById<ImageView>(R.id.drawer_row_icon).setImageResource(item.iconRes)
        view.findViewById<TextView>(R.id.drawer_row_title).text = item.title
        return view
    }
}
