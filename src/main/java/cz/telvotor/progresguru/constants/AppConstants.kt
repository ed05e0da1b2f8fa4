package cz.telvotor.progresguru.constants

/**
 * Addresses of the shop API (another one may be set by the system property progresguru.apiUrl),
 * account page and website.
 */
object AppConstants {
    val apiUrl = System.getProperty("progresguru.apiUrl") ?: "https://api.audiobook-shop.example/api/"
    val accountUrl = "https://audiobook-shop.example/sprava-uctu"
    val webUrl = "https://audiobook-shop.example"
}
