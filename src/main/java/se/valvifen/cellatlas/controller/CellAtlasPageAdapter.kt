package se.valvifen.cellatlas.controller

import android.content.Context
import android.content.res.TypedArray
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

/**
 * One zoomable page per image of a cell type's typed array.
 */
class CellAtlasPageAdapter(private val context: Context, images: TypedArray) : PagerAdapter() {

    /**
     * Property initialisers run in order before init, so the ids are copied out before init
     * recycles the array. Once this adapter is built, the array passed in is recycled and must not
     * be read.
     */
    private val imageIds = IntArray(images.length()) { images.getResourceId(it, 0) }
    /**
     * Live page views by position, so getItemAt can reach a page the pager has built.
     */
    private val pages = SparseArray<CellAtlasPageImage>()

    init {
        images.recycle()
    }

    override fun getCount(): Int = imageIds.size

    /**
     * instantiateItem returns the view itself as the page's key.
     */
    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val image = CellAtlasPageImage(context)
        image.setImageResource(imageIds[position])
        container.addView(image)
        pages.put(position, image)
        return image
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
        pages.remove(position)
    }

    /** The image of that page, or null while the pager holds no view for it. */
    fun getItemAt(position: Int): CellAtlasPageImage? = pages.get(position)
}
