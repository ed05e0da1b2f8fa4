/*
 * Shows the store detail of one audiobook and lets the user buy it. onCreate reads the "url" and
 * "slug" extras, binds the views and calls loadBook. loadBook fetches the detail by slug and fills
 * the cover, texts and prices, then hides the spinner. On a 401 it refreshes the session and
 * retries. Buying opens buyUrl in an outside viewer. A separate path turns payment-sheet data into
 * a server payment, whose URL is opened through gopayLauncher, and shows a success dialog when
 * that returns true.
 */
package cz.telvotor.progresguru.ui.store

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.wallet.PaymentData
import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import cz.telvotor.api.call
import cz.telvotor.nav.ActivityConfig
import cz.telvotor.nav.elements.BaseActivity
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.api.Refresher
import cz.telvotor.progresguru.api.endpoints.BooksApi
import cz.telvotor.progresguru.api.endpoints.PaymentsApi
import cz.telvotor.progresguru.api.request.GoPayRequest
import cz.telvotor.progresguru.api.response.V2.Audiobook
import cz.telvotor.progresguru.googlepay.GooglePayHelper
import cz.telvotor.progresguru.googlepay.GooglePayListener
import cz.telvotor.progresguru.user.UserManager
import cz.telvotor.uiutils.toHtml
import cz.telvotor.uiutils.toast
import jp.wasabeef.picasso.transformations.BlurTransformation
import kotlinx.coroutines.launch
import java.math.RoundingMode
import java.text.DecimalFormat

class StoreDetailActivity : BaseActivity(
    R.layout.activity_book_detail,
    ActivityConfig.TRANSPARENT_LIGHT
) {

    /**
     * Set by loadBook once the detail arrives, or -1 when the response has no id. It is the only
     * book id sent in the payment request; while it is still null, listOfNotNull sends an empty
     * list instead.
     */
    internal var bookId: Int? = null
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var close: ImageView
    internal lateinit var cover: BookCoverView
    internal lateinit var title: TextView
    internal lateinit var subtitle: TextView
    internal lateinit var currentPrice: TextView
    private lateinit var alternativePrice: TextView
    internal lateinit var author: TextView
    internal lateinit var size: TextView
    internal lateinit var reading: TextView
    internal lateinit var duration: TextView
    internal lateinit var buy: MaterialButton
    internal lateinit var fullDescription: TextView
    internal lateinit var loading: ProgressBar
    internal lateinit var data: ViewGroup
    private lateinit var statusBar: View
    private lateinit var contentLayout: ViewGroup
    private lateinit var paymentErrorText: TextView


    /**
     * Both come from the launching intent: buyUrl is the base of the purchase link and slug keys
     * the detail request.
     */
    private var buyUrl: String? = null
    private var slug: String? = null

    private lateinit var googlePayHelper: GooglePayHelper

    private val paymentLauncher: ActivityResultLauncher<IntentSenderRequest> = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        when (result.resultCode) {
            Activity.RESULT_OK -> {
                result.data?.let { intent ->
                    onPaymentData(PaymentData.getFromIntent(intent))
                } ?: handlePaymentError()
            }
        }
    }


    /**
     * Runs the payment URL through GoPayActivity.Contract; only a true result shows
     * PaymentSuccessDialog, and any other outcome leaves the screen as it is.
     */
    internal val gopayLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        GoPayActivity.Contract()
    ) {
        if (it) {
            PaymentSuccessDialog(this).show()
        }
    }


    /**
     * Callbacks from GooglePayHelper: the buy button becomes visible when Google Pay reports
     * ready, while unavailability and failures both fall back to the inline payment error text.
     */
    private val googlePayListener = object : GooglePayListener {
        override fun onGooglePayReady() {
            buy.visibility = View.VISIBLE
        }

        override fun onGooglePayNotAvailable() {
            handlePaymentError(getString(R.string.error_payment_not_available))
        }

        override fun onFailure(throwable: Throwable) {
            handlePaymentError(throwable.message)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        buyUrl = intent.getStringExtra("url")
        // A missing slug is later sent to the detail request as an empty string.
        slug = intent.getStringExtra("slug")


        nestedScrollView = findViewById(R.id.nestedScrollView)
        close = findViewById(R.id.back)
        cover = findViewById(R.id.cover)
        title = findViewById(R.id.title)
        subtitle = findViewById(R.id.subtitle)
        currentPrice = findViewById(R.id.price)
        alternativePrice = findViewById(R.id.price_alt)
        buy = findViewById(R.id.buy)
        fullDescription = findViewById(R.id.description)
        loading = findViewById(R.id.loading)
        author = findViewById(R.id.author)
        size = findViewById(R.id.size)
        reading = findViewById(R.id.reading)
        duration = findViewById(R.id.length)
        data = findViewById(R.id.data)
        statusBar = findViewById(R.id.statusbar)
        contentLayout = findViewById(R.id.content)

        paymentErrorText = findViewById(R.id.paymentErrorText)

        googlePayHelper = GooglePayHelper(this, googlePayListener)

        // The status bar backdrop appears only once content has scrolled under it, and hides again
        // at the top.
        nestedScrollView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            statusBar.visibility = if (scrollY > 0) View.VISIBLE else View.GONE
        }

        close.setOnClickListener { onBackPressed() }

        loadBook()
    }

    /**
     * Fetches the audiobook by slug. On success the data group is revealed and filled; on a 401
     * the session is refreshed and this method calls itself again; on any other error the activity
     * closes.
     */
    internal fun loadBook() {
        call(BooksApi().client().getDetail(slug ?: "")) {
            ok {
                data.visibility = View.VISIBLE
                bookId = audiobook?.id ?: -1

                // The click handler is bound before the views are filled, so it is set even when
                // the response carries no audiobook.
                buy.setOnClickListener { onBuyButtonClick(audiobook) }

                audiobook.let {
                    when {
                        // A book set takes precedence: its non-null member books are drawn
                        // together. A single image is used only when the set is null or empty, and
                        // that load runs inside a coroutine on lifecycleScope.
                        !it?.setBooks.isNullOrEmpty() -> {
                            cover.load(this@StoreDetailActivity, it?.setBooks?.filterNotNull() ?: listOf() , lifecycleScope)
                        }
                        it?.image != null -> {
                            lifecycleScope.launch {
                                cover.load(this@StoreDetailActivity, it.image ?: "")
                            }
                        }
                        else -> {}
                    }
                }

                // Blurred background is only applied on API 26+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The backdrop comes from the launching intent's "imageUrl" extra, not from
                    // the fetched book, blurred with radius 25 after downsampling by 4.
                    Picasso.with(this@StoreDetailActivity)
                        .load(intent.getStringExtra("imageUrl"))
                        .transform(
                            BlurTransformation(
                                applicationContext, 25, 4
                            )
                        )
                        .into(findViewById<ImageView>(R.id.cover_bg))
                }

                audiobook?.let { book ->
                    title.text = book.name
                    subtitle.text = book.nameSub
                    // The HTML description is preferred over the plain one; LinkMovementMethod
                    // makes links inside it tappable.
                    fullDescription.text =
                        (book.htmldescription ?: book.description).toHtml()
                    fullDescription.movementMethod = LinkMovementMethod.getInstance()
                    // Only the first interpret is shown; listOfNotNull drops a missing forename or
                    // surname so no stray space appears, and an absent list gives an empty text.
                    reading.text = listOfNotNull(book.interprets?.firstOrNull()?.forename, book.interprets?.firstOrNull()?.surname).joinToString(" ")
                    currentPrice.text = getString(R.string.price, book.price.toString())

                    // Removes a 10% tax from the gross price: a price of 100 gives 100 * 100 / 110
                    // = 90.909..., which round() turns up into 90.91.
                    alternativePrice.text =
                        "Bez 10% DPH ${book.price?.let { (it.toFloat() * 100 / 110).round() }} Kč"
                    // Same first-entry rule as the reader line, applied to authors.
                    author.text = listOfNotNull(book.authors?.firstOrNull()?.forename, book.authors?.firstOrNull()?.surname).joinToString(" ")
                    size.text = "${book.size} MB"
                    duration.text = "${book.length} minut"
                }

                // The spinner is hidden first, then the fade-out animation is started on it.
                loading.visibility = View.GONE
                loading.startAnimation(AnimationUtils.loadAnimation(this@StoreDetailActivity, R.anim.fade_out))
            }

            error {
                // A 401 triggers a token refresh; a failed refresh logs the user out instead of
                // retrying.
                if (response?.code() == 401) {
                    val refresher = Refresher(this@StoreDetailActivity)

                    lifecycleScope.launch {
                        if (refresher.refresh()) {
                            loadBook()
                        } else {
                            UserManager.logout(this@StoreDetailActivity, true)
                        }
                    }
                } else {
                    // Nothing to show without the book, as in the store list.
                    finish()
                    // finish only schedules the close, so the toast still shows after it.
                    toast(getString(R.string.error_unknown))
                }
            }

        }
    }


    /**
     * The scroll view is padded by all system window insets so content clears the bars, and the
     * status bar backdrop is sized to the top inset. requestLayout is needed because changing
     * layoutParams in place does not lay the view out again by itself.
     */
    override fun onInsetsUpdated(insets: WindowInsetsCompat?) {
        insets?.let {
            nestedScrollView.setPadding(
                it.systemWindowInsetLeft,
                it.systemWindowInsetTop, it.systemWindowInsetRight, it.systemWindowInsetBottom
            )
            statusBar.layoutParams.height = it.systemWindowInsetTop
            statusBar.requestLayout()
        }
    }


    internal fun onBuyButtonClick(audiobook: Audiobook?) {
        // The purchase happens outside the app: the user's email and access token are appended to
        // buyUrl as the accessFromApp and token query parameters, and the page opens in whatever
        // app handles ACTION_VIEW.
        startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("$buyUrl?accessFromApp=${UserManager.user?.email}&token=${UserManager.user?.accessToken}"))
        )
    }

    private fun onPaymentData(paymentData: PaymentData?) {
        // Null data from the result intent is treated as a failure.
        if (paymentData != null) {
            handlePaymentSuccess(paymentData)
        } else {
            handlePaymentError()
        }
    }


    private fun handlePaymentSuccess(paymentData: PaymentData) {


        Log.d("dev", "Payment data received")


        val endpoints = PaymentsApi().client()
        // The request carries the user's email, this screen's book id as its only item, two empty
        // lists, a null field and the platform tag "android". The url it returns is handed to
        // gopayLauncher.
        val user = GoPayRequest.User(UserManager.user?.email)
        call(
            endpoints.createPayment(
                GoPayRequest(
                    user, listOfNotNull(bookId), listOf(), listOf(), null, "android"
                )
            )
        ) {
            ok {
                gopayLauncher.launch(url)
            }

            error {

                // Server failures show a toast here, while failures from the payment sheet use
                // paymentErrorText.
                toast("Error")
            }
        }


    }

    /**
     * Shows the message inline. The default payment error string is used when no message is given,
     * for example from a throwable with a null message.
     */
    private fun handlePaymentError(message: String? = null) {
        paymentErrorText.visibility = View.VISIBLE
        paymentErrorText.text = message ?: getString(R.string.error_payment_default)
    }

    /**
     * Formats to at most two decimals, rounding toward positive infinity and dropping trailing
     * zeros, so 90.0 prints as 90 and 90.901 as 90.91. The decimal separator follows the default
     * locale.
     */
    internal fun Float.round(): String {
        val df =
            DecimalFormat("#.##")
        df.roundingMode = RoundingMode.CEILING
        return df.format(this)
    }


    private fun RequestCreator.asBitmap(result: (Bitmap) -> Unit) {
        into(object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                bitmap?.let { result(it) }
            }

            override fun onBitmapFailed(errorDrawable: Drawable?) {
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }

        })
    }
}
