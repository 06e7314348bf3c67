/*
 * Shows the atlas list of cell types and opens one type's picture pages. onCreate turns the
 * argument's constant names into models and builds the row adapter. A tap packs that model's
 * title, picture array and start position 0 into arguments. It then hands CellAtlasPageFragment to
 * the activity, as FragmentNavigator, on the back stack and tagged with its class name.
 */
package se.valvifen.cellatlas.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.ListFragment

import se.valvifen.cellatlas.R
import se.valvifen.cellatlas.controller.FragmentNavigator
import se.valvifen.cellatlas.model.CellAtlasModel

/**
 * Lists the cell types named by the "enums" argument, each with its title and first picture. A tap opens that
 * type's pictures in CellAtlasPageFragment.
 */
class CellAtlasFragment : ListFragment() {

    private lateinit var models: List<CellAtlasModel>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "enums" argument fails at the !!, and a name that is no CellAtlasModel
        // constant fails in valueOf.
        models = requireArguments().getStringArray("enums")!!.map { CellAtlasModel.valueOf(it) }
        listAdapter = object : ArrayAdapter<CellAtlasModel>(requireContext(), R.layout.cell_atlas_row, models) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.cell_atlas_row, parent, false)
                val model = getItem(position)!!
                view.findViewById<TextView>(R.id.cell_atlas_row_title).setText(model.titleResId)
                // The typed array is read again for every bound row and recycled once index 0, the
                // row's thumbnail, is taken.
                val images = context.resources.obtainTypedArray(model.cellImagesArrayResId)
                view.findViewById<ImageView>(R.id.cell_atlas_row_image).setImageResource(images.getResourceId(0, 0))
                images.recycle()
                return view
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Set on each resume, so the title returns when Back comes here from a page screen.
        requireActivity().setTitle(R.string.drawer_row_cell_atlas_title)
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // position indexes the same list the adapter shows, so the tapped row and the opened type
        // agree.
        val model = models[position]
        val pageFragment = CellAtlasPageFragment()
        pageFragment.arguments = Bundle().apply {
            putString("cellTitle", getString(model.titleResId))
            putInt("cellImagesArrayResID", model.cellImagesArrayResId)
            putInt("cellImagePosition", 0)
        }
        (activity as FragmentNavigator).navigateToFragment(pageFragment, CellAtlasPageFragment::class.java.name, true)
    }
}
