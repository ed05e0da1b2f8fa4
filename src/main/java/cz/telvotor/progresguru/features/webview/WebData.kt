/*
 * Target URL, extra request headers and close URL for WebViewActivity.
 */
package cz.telvotor.progresguru.features.webview

class WebData(
    val url: String? = null
) {

    val headers = mutableMapOf<String, String>()

    var closeUrl: String? = null
        private set
}
