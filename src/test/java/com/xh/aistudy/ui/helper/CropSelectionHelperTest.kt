/*
 * Tests CropSelectionHelper's geometry with plain Views and a RecyclerView laid out by hand. It
 * covers mapping a selection in view pixels to page units and matching blocks whose boxes overlap
 * the selection. It also covers picking the first list item a selection overlaps and cutting a
 * bitmap of a region from a view. Native graphics mode gives real bitmaps for the crop.
 */
package com.xh.aistudy.ui.helper

import android.graphics.RectF
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xh.aistudy.bean.Block
import com.xh.aistudy.bean.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CropSelectionHelperTest {
    private val helper = CropSelectionHelper()

    /**
     * Laid out without measuring, so the view has its width and height and no children.
     */
    private fun view(w: Int, h: Int) = View(RuntimeEnvironment.getApplication()).apply { layout(0, 0, w, h) }

    @Test
    fun selectionMapsToUnitsOfThePageFittedInTheView() {
        // The page is drawn from the view's top-left with no centring, so 50 px becomes 200 units.
        val view = view(500, 500)
        // A tall page fits by height (drawn 250x500), a wide one by width (drawn 500x250): 4 units a pixel.
        val tall = Page(width = 1000, height = 2000)
        assertEquals(RectF(200f, 400f, 600f, 800f), helper.convertToPageCoordinates(RectF(50f, 100f, 150f, 200f), view, tall))
        // Results are clamped to the page. x 200..400 maps to 800..1600 and is cut at 1000; y
        // -10..600 maps to -40..2400 and is cut to 0..2000.
        assertEquals(RectF(800f, 0f, 1000f, 2000f), helper.convertToPageCoordinates(RectF(200f, -10f, 400f, 600f), view, tall))
        val wide = Page(width = 2000, height = 1000)
        // For the wide page, 500/2000 gives the same 4 units a pixel, so 100 becomes 400.
        assertEquals(RectF(400f, 200f, 800f, 400f), helper.convertToPageCoordinates(RectF(100f, 50f, 200f, 100f), view, wide))
    }

    @Test
    fun blocksOverlappingTheSelectionMatch() {
        // A Block with the given id and the given numbers as its box.
        fun block(id: Int, vararg box: Int) = Block(id, id, "", "", box.toList())
        // Block 4 overlaps only in the strip y 150..160 and still matches.
        val blocks = listOf(block(1, 0, 0, 100, 100), block(2, 100, 0, 200, 100), block(3, 0, 0), block(4, 50, 150, 300, 300))
        // Block 2 only touches the selection's edge; block 3 has no full box.
        assertEquals(listOf(1, 4), helper.matchBlocks(RectF(20f, 20f, 100f, 160f), blocks).map { it.id })
    }

    @Test
    fun selectionBelongsToTheFirstItemItOverlaps() {
        val context = RuntimeEnvironment.getApplication()
        val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = 5
            override fun onCreateViewHolder(parent: ViewGroup, type: Int) =
                object : RecyclerView.ViewHolder(View(context).apply { layoutParams = RecyclerView.LayoutParams(100, 300) }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        }
        val list = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context); this.adapter = adapter }
        // Measured and laid out at exactly 100x500, so with 300-pixel items only items 0 and 1 are
        // attached.
        list.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY))
        list.layout(0, 0, 100, 500)
        // Items 0 and 1 show at 0..300 and 300..600.
        assertEquals(1, helper.findPageForSelection(RectF(10f, 350f, 50f, 450f), list, adapter))
        // A selection across both items goes to the first one, 0. A selection to the right of the
        // list's 100-pixel width matches nothing and gives -1.
        assertEquals(0, helper.findPageForSelection(RectF(10f, 250f, 50f, 450f), list, adapter))
        assertEquals(-1, helper.findPageForSelection(RectF(110f, 250f, 150f, 450f), list, adapter))
    }

    @Test
    fun cropCutsTheRegionOutOfTheItemView() {
        val item = view(100, 80)
        // x 10..40.5 gives a width of 30 pixels; y 20..90 is clipped to the 80-pixel view, giving
        // 60.
        val bitmap = helper.cropViewFromItemView(item, RectF(10f, 20f, 40.5f, 90f))!!
        assertEquals(30 to 60, bitmap.width to bitmap.height)
        // A zero-width region gives null.
        assertNull(helper.cropViewFromItemView(item, RectF(50f, 10f, 50f, 30f)))
    }
}
