/*
 * Drives the cell atlas through StartActivity under Robolectric. One test opens the list from the
 * start card and checks its rows against cell_atlas_start_enums. It then opens a type, checks the
 * page's title, picture count, first picture and dots, and goes back and away. The other test
 * pinches the first picture larger, turns the page and checks that the blue dot moved and the
 * scale is back to 1.
 */
package se.valvifen.cellatlas

import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

import se.valvifen.cellatlas.controller.CellAtlasPageAdapter
import se.valvifen.cellatlas.controller.CellAtlasPageImage
import se.valvifen.cellatlas.model.CellAtlasModel
import se.valvifen.cellatlas.view.CellAtlasFragment
import se.valvifen.cellatlas.view.CellAtlasPageFragment
import se.valvifen.cellatlas.view.InfoFragment

class CellAtlasTest : AppTest() {

    /**
     * Each child of the indicator row is one dot; the default colour of its GradientDrawable
     * background is what gets compared.
     */
    private fun dotColors(): List<Int> {
        val dots = activity.findViewById<LinearLayout>(R.id.cell_atlas_page_indicators)
        return (0 until dots.childCount).map { (dots.getChildAt(it).background as GradientDrawable).color!!.defaultColor }
    }

    private fun openType(position: Int): CellAtlasModel {
        val list = activity.findViewById<ListView>(android.R.id.list)
        // The row is taken by its index among the list's children, which matches the position only
        // while the list is scrolled to the top.
        list.performItemClick(list.getChildAt(position), position, 0)
        idle()
        // The opened type is read from the same string array the list is built from, at the same
        // position.
        return CellAtlasModel.valueOf(context.resources.getStringArray(R.array.cell_atlas_start_enums)[position])
    }

    @Test
    fun atlasListsTheTypesAndPagesThroughOneType() {
        start()
        click(R.id.start_cell_atlas_card)
        val list = activity.findViewById<ListView>(android.R.id.list)
        val names = context.resources.getStringArray(R.array.cell_atlas_start_enums)
        assertEquals(names.size, list.adapter.count)
        val first = list.getChildAt(0)
        val model = CellAtlasModel.valueOf(names[0])
        assertEquals(context.getString(model.titleResId), first.findViewById<TextView>(R.id.cell_atlas_row_title).text)
        val images = context.resources.obtainTypedArray(model.cellImagesArrayResId)
        assertEquals(images.getResourceId(0, 0),
            shadowOf(first.findViewById<ImageView>(R.id.cell_atlas_row_image).drawable).createdFromResId)

        val opened = openType(1)
        val title = context.getString(opened.titleResId)
        assertTrue(current() is CellAtlasPageFragment)
        assertEquals(title, activity.supportActionBar!!.title)
        assertEquals(title, text(R.id.cell_atlas_page_title))
        val pager = activity.findViewById<ViewPager>(R.id.cell_atlas_page_view)
        val pictures = context.resources.obtainTypedArray(opened.cellImagesArrayResId)
        assertEquals(pictures.length(), pager.adapter!!.count)
        assertEquals(pictures.getResourceId(0, 0), shadowOf((pager.getChildAt(0) as ImageView).drawable).createdFromResId)
        val blue = ContextCompat.getColor(context, R.color.colorBlue)
        val grey = ContextCompat.getColor(context, R.color.colorDarkGrey)
        // There is one dot per picture, and only the shown page's dot is blue: with 3 pictures the
        // list is blue, grey, grey.
        assertEquals(listOf(blue) + List(pictures.length() - 1) { grey }, dotColors())

        activity.onBackPressed()
        idle()
        assertTrue(current() is CellAtlasFragment)
        assertEquals(context.getString(R.string.drawer_row_cell_atlas_title), activity.supportActionBar!!.title)

        // Going anywhere else removes the page screen.
        openType(2)
        // After openType(2), leaving for another screen must keep the page fragment findable by
        // tag but no longer added.
        activity.navigateToFragment(InfoFragment(), InfoFragment::class.java.name, true)
        idle()
        assertFalse(activity.supportFragmentManager.findFragmentByTag(CellAtlasPageFragment::class.java.name)!!.isAdded)
        assertTrue(current() is InfoFragment)
    }

    @Test
    fun pageChangeMovesTheBlueDotAndZoomsThePreviousPictureOut() {
        start()
        click(R.id.start_cell_atlas_card)
        openType(0)
        val pager = activity.findViewById<ViewPager>(R.id.cell_atlas_page_view)
        val adapter = pager.adapter as CellAtlasPageAdapter
        val firstImage = adapter.getItemAt(0)!!
        pinchOut(firstImage)
        assertTrue(firstImage.scaleX > 1f)

        // The expected dots assume the first listed type has two pictures. Turning the page must
        // set the previous picture's scale back to exactly 1.
        pager.currentItem = 1
        idle()
        val blue = ContextCompat.getColor(context, R.color.colorBlue)
        val grey = ContextCompat.getColor(context, R.color.colorDarkGrey)
        assertEquals(listOf(grey, blue), dotColors())
        assertEquals(1f, firstImage.scaleX)
    }

    /** Two fingers that move apart on the picture. */
    private fun pinchOut(image: CellAtlasPageImage) {
        val time = SystemClock.uptimeMillis()
        val ids = intArrayOf(0, 1)
        // Places count pointers spread pixels left and right of x 100; a single pointer takes the
        // left spot.
        fun event(action: Int, spread: Float, count: Int = 2): MotionEvent {
            val coords = (0 until count).map { i ->
                MotionEvent.PointerCoords().apply { x = 100f + if (i == 0) -spread else spread; y = 100f }
            }.toTypedArray()
            val props = (0 until count).map { i -> MotionEvent.PointerProperties().apply { id = ids[i] } }.toTypedArray()
            return MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        image.onTouchEvent(event(MotionEvent.ACTION_DOWN, 20f, 1))
        // Pointer index 1 is packed above ACTION_POINTER_INDEX_SHIFT, so this is the second finger
        // joining the first.
        image.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20f))
        // The finger distance grows from 40 to 240 pixels in steps of 20, so the detector reports
        // scale factors above 1. The image keeps the product within its range.
        for (spread in 30..120 step 10) image.onTouchEvent(event(MotionEvent.ACTION_MOVE, spread.toFloat()))
        image.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120f))
    }
}
