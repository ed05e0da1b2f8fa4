package cz.telvotor.progresguru.constants

/**
 * Fixed addresses of the shop API, account page and website.
 */
object AppConstants {
    val apiUrl = "https://api.audiobook-shop.example/api/"
    val accountUrl = "https://audiobook-shop.example/sprava-uctu"
    val webUrl = "https://audiobook-shop.example"
}
