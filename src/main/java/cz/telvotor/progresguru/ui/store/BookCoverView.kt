/*
 * Composes up to five book cover bitmaps into one image for this view, with an optional diagonal
 * label sash across it. The single-url load fetches a cover with Glide on the IO dispatcher and
 * appends the bitmap to the shared sources list. The multi-url load resets that list, fetches up
 * to five covers in order, and then posts draw to the main thread. draw picks a layout from the
 * number of collected bitmaps and paints them onto a view-sized bitmap. It then adds the sash and
 * gives the result back to Glide, keyed by the concatenated urls. The rectangles and matrix are
 * scratch state that every drawing step reuses.
 */
package cz.telvotor.progresguru.ui.store

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import cz.telvotor.progresguru.R
import cz.telvotor.uiutils.color
import cz.telvotor.uiutils.getDp
import cz.telvotor.uiutils.getSp
import cz.telvotor.uiutils.getString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * An image view whose content comes either from one cover url or from a composite of several
 * covers.
 */
class BookCoverView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    AppCompatImageView(context, attrs, defStyle) {

    private val defaultPaint = Paint()
    /**
     * Each single load sets this false and a multi-url load sets it true afterwards, so only
     * composites get the sash.
     */
    private var drawSash = false
    private val sashPaint = Paint().apply {
        color = color(R.color.colorSet)
    }

    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = getSp(6f)
        color = color(R.color.white)
        textAlign = Paint.Align.CENTER
    }

    /**
     * sourceRect is the crop taken from a bitmap, drawRect is the destination on the canvas, and
     * sashTextRect receives the measured label bounds; all are overwritten before each use.
     */
    private val sourceRect = Rect()
    private val sashTextRect = Rect()
    private val drawRect = Rect()
    /**
     * Reused for the translate-then-rotate placement of the sash bitmap.
     */
    val sashMatrix = Matrix()

    /**
     * Volatile makes a reassigned list reference visible across the threads that fetch and draw;
     * the list holds the bitmaps the next draw composes, in load order.
     */
    @Volatile
    private var sources = arrayListOf<Bitmap>()

    // The running load of several covers; a new load cancels it.
    private var loadJob: Job? = null

    /**
     * Fetches one url as a bitmap on the IO dispatcher, blocking in submit().get(), and appends it
     * to sources; with clear the list is reset first. Any exception from the fetch is printed and
     * swallowed, so a failed url just leaves one cover fewer for the composite.
     */
    suspend fun load(activity: Activity, url: String, clear: Boolean = true, invalidate: Boolean = true) {
        withContext(Dispatchers.IO) {
            drawSash = false
            if (clear) {
                sources.clear()
                sources = arrayListOf()
            }
            try {
                val source = Glide.with(activity)
                    .asBitmap()
                    .load(url)
                    .submit()
                    .get()
                // A cancelled load adds nothing to the covers of the new one.
                ensureActive()
                sources.add(source)
                if (invalidate) {
                    // This launch is a child of the withContext scope, so load does not return
                    // until the main-thread bind of the view to this url has been launched and has
                    // finished; the url signature keeps each cover's cache entry distinct.
                    launch(Dispatchers.Main) {
                        Glide.with(this@BookCoverView)
                            .load(url)
                            .signature(ObjectKey(url))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(this@BookCoverView)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }


    }

    /**
     * Cancels any earlier multi-url load and starts a new one in the caller's scope. Covers are
     * fetched one after another in url order, so layout slots follow that order. For example,
     * three urls where the second fails give two sources and therefore the two-column layout.
     */
    fun load(activity: Activity, urls: List<String>, scope: CoroutineScope) {
        loadJob?.cancel()
        loadJob = scope.launch {
            sources.clear()
            sources = arrayListOf()

            // With no urls the list stays empty and the view is only invalidated; no composite is
            // built.
            if (urls.isEmpty()) {
                invalidate()
            } else {
                // Only the first five covers are composed
                urls.forEachIndexed urls@{ index, url ->
                    if (index > 4) return@urls
                    // clear=false keeps appending to the list reset above, and invalidate=false
                    // stops each cover from replacing the view on its own.
                    load(activity, url, clear = false, invalidate = false)
                }
                // Set after the loop because every single load resets it to false.
                drawSash = true
                // post runs draw on the main thread through the view's message queue, after all
                // fetches have returned.
                post {
                    draw(urls)
                }
            }
        }
    }

    /**
     * Returns early when either measured dimension is zero. With no sources no layout branch
     * matches, so only the sash, if set, is painted on a transparent bitmap.
     */
    private fun draw(urls: List<String>) {
        if (measuredWidth <= 0 || measuredHeight <= 0) return
        val bitmap =
            Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        when {
            sources.size == 1 -> sources.firstOrNull()?.let { draw1Bitmap(canvas, it) }
            sources.size == 2 -> draw2Bitmap(canvas, sources)
            sources.size == 3 -> draw3Bitmap(canvas, sources)
            sources.size == 4 -> draw4Bitmap(canvas, sources)
            sources.size >= 5 -> draw5AndMoreBitmap(canvas, sources)
        }
        if (drawSash) {
            drawSash(canvas)
        }
        // The concatenated urls become the Glide signature, so each distinct set of covers gets
        // its own cache key.
        var allUrls = ""
        for (url in urls) {
            allUrls += url
        }
        Glide.with(this@BookCoverView)
            .load(bitmap)
            .signature(ObjectKey(allUrls))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(this)
    }

    /**
     * Stretches the whole cover over the whole canvas without keeping its aspect ratio.
     */
    private fun draw1Bitmap(canvas: Canvas, source: Bitmap) {
        drawRect.let {
            it.top = 0
            it.bottom = canvas.height
            it.left = 0
            it.right = canvas.width
        }
        sourceRect.let {
            it.top = 0
            it.bottom = source.height
            it.left = 0
            it.right = source.width
        }
        canvas.drawBitmap(source, sourceRect, drawRect, defaultPaint)
    }

    /**
     * Side-by-side halves, with even indices on the left and odd ones on the right. Each cover is
     * cropped to its central half width: a 400 px wide cover gives x=200 and diff=100, so source
     * columns 100 to 300 at full height.
     */
    private fun draw2Bitmap(canvas: Canvas, sources: List<Bitmap>) {
        val halfWidth = canvas.width / 2

        sources.forEachIndexed { index, bitmap ->
            val bottom = canvas.height
            val left = if (index % 2 == 0) 0 else halfWidth
            val right = if (index % 2 == 0) halfWidth else canvas.width

            drawRect.let {
                it.top = 0
                it.bottom = bottom
                it.left = left
                it.right = right
            }
            val x = bitmap.width / 2
            val diff = (x / 2)
            sourceRect.let {
                it.top = 0
                it.bottom = bitmap.height
                it.left = x - diff
                it.right = x + diff
            }
            canvas.drawBitmap(bitmap, sourceRect, drawRect, defaultPaint)
        }
    }

    /**
     * The first cover fills the left half, cropped like the two-cover layout. Index 1 takes the
     * top right quarter and index 2 the bottom right quarter, each scaled whole.
     */
    private fun draw3Bitmap(canvas: Canvas, sources: List<Bitmap>) {
        val halfHeight = canvas.height / 2
        val halfWidth = canvas.width / 2

        sources.forEachIndexed { index, bitmap ->
            val x = bitmap.width / 2
            val diff = (x / 2)

            val top = if (index == 0 || index == 1) 0 else halfHeight
            val bottom = if (index == 0 || index == 2) canvas.height else halfHeight
            val left = if (index == 0) 0 else halfWidth
            val right = if (index == 0) halfWidth else canvas.width

            drawRect.let {
                it.top = top
                it.bottom = bottom
                it.left = left
                it.right = right
            }
            if (index == 0) {
                sourceRect.let {
                    it.top = 0
                    it.bottom = bitmap.height
                    it.left = x - diff
                    it.right = x + diff
                }
            } else {
                sourceRect.let {
                    it.top = 0
                    it.bottom = bitmap.height
                    it.left = 0
                    it.right = bitmap.width
                }
            }
            canvas.drawBitmap(bitmap, sourceRect, drawRect, defaultPaint)
        }
    }

    /**
     * A two-by-two grid in reading order, with indices 0 and 1 on top and 2 and 3 below; even
     * indices sit on the left, and each cover is scaled whole into its quarter.
     */
    private fun draw4Bitmap(canvas: Canvas, sources: List<Bitmap>) {
        val halfHeight = canvas.height / 2
        val halfWidth = canvas.width / 2

        sources.forEachIndexed { index, bitmap ->
            val top = if (index < 2) 0 else halfHeight
            val bottom = if (index > 1) canvas.height else halfHeight
            val left = if (index % 2 == 0) 0 else halfWidth
            val right = if (index % 2 == 0) halfWidth else canvas.width

            drawRect.let {
                it.top = top
                it.bottom = bottom
                it.left = left
                it.right = right
            }
            sourceRect.let {
                it.top = 0
                it.bottom = bitmap.height
                it.left = 0
                it.right = bitmap.width
            }
            canvas.drawBitmap(bitmap, sourceRect, drawRect, defaultPaint)
        }
    }

    /**
     * Uses the same grid for the first four covers, then draws the fifth over the centre in a
     * rectangle half the canvas in each direction. A 200x300 canvas gives columns 50 to 150 and
     * rows 75 to 225.
     */
    private fun draw5AndMoreBitmap(canvas: Canvas, sources: List<Bitmap>) {
        val halfHeight = canvas.height / 2
        val halfWidth = canvas.width / 2

        sources.forEachIndexed { index, bitmap ->
            when {
                // This return leaves the whole function, not just the lambda, because
                // forEachIndexed is inline.
                index > 4 -> return
                index == 4 -> {
                    val halfHalfWidth = halfWidth / 2
                    val halfHalfHeight = halfHeight / 2
                    drawRect.let {
                        it.top = halfHeight - halfHalfHeight
                        it.bottom = halfHeight + halfHalfHeight
                        it.left = halfWidth - halfHalfWidth
                        it.right = halfWidth + halfHalfWidth
                    }
                    sourceRect.let {
                        it.top = 0
                        it.bottom = bitmap.height
                        it.left = 0
                        it.right = bitmap.width
                    }
                    canvas.drawBitmap(bitmap, sourceRect, drawRect, defaultPaint)
                }
                else -> {
                    val top = if (index < 2) 0 else halfHeight
                    val bottom = if (index > 1) canvas.height else halfHeight
                    val left = if (index % 2 == 0) 0 else halfWidth
                    val right = if (index % 2 == 0) halfWidth else canvas.width

                    drawRect.let {
                        it.top = top
                        it.bottom = bottom
                        it.left = left
                        it.right = right
                    }
                    sourceRect.let {
                        it.top = 0
                        it.bottom = bitmap.height
                        it.left = 0
                        it.right = bitmap.width
                    }
                    canvas.drawBitmap(bitmap, sourceRect, drawRect, defaultPaint)
                }
            }

        }
    }

    /**
     * Renders the uppercased label centred in a coloured strip that spans the canvas width, into a
     * separate bitmap, then draws that bitmap rotated onto the canvas.
     */
    private fun drawSash(canvas: Canvas) {
        val text = getString(R.string.good_set).uppercase(Locale.ROOT)
        val textMargin = 0
        val textHeight = getDp(4) + textMargin
        textPaint.getTextBounds(text, 0, text.length, sashTextRect)
        drawRect.let {
            it.top = 0
            // The strip height is the measured text height plus 4 dp; drawRect holds the strip
            // size here before it is reused for the placement.
            it.bottom = it.top + sashTextRect.height() + textHeight
            it.left = 0
            it.right = canvas.width
        }


        val sashBitmap =
            Bitmap.createBitmap(drawRect.width(), drawRect.height(), Bitmap.Config.ARGB_8888)
        val sashCanvas = Canvas(sashBitmap)
        sashCanvas.drawRect(
            drawRect,
            sashPaint
        )

        // The baseline sits at the strip's vertical middle, pushed down by the font descent.
        sashCanvas.drawText(
            text,
            sashCanvas.width / 2f,
            sashCanvas.height / 2f + textPaint.descent(),
            textPaint
        )
        canvas.save()

        sourceRect.let {
            it.top = 0
            it.bottom = sashBitmap.height
            it.left = 0
            it.right = sashBitmap.width
        }
        // The strip's top-left corner starts at the canvas's left edge at half its height, and the
        // strip keeps its own size.
        drawRect.let {
            it.top = canvas.height / 2
            it.bottom = it.top + sourceRect.height()
            it.left = 0
            it.right = sourceRect.width()
        }

        // Sash runs diagonally across the cover, from the middle rect
        sashMatrix.setTranslate(drawRect.left.toFloat(), drawRect.top.toFloat())
        // Rotating by -45 degrees about the canvas centre keeps the strip's top edge through that
        // centre and tilts its right end upwards.
        sashMatrix.postRotate(-45f, canvas.width / 2f, canvas.height / 2f)
        canvas.drawBitmap(
            sashBitmap,
            sashMatrix,
            defaultPaint
        )
        // Pairs with save above; the matrix only goes to drawBitmap, so the canvas transform is
        // left untouched either way.
        canvas.restore()
    }
}
