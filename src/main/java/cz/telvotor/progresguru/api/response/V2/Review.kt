package cz.telvotor.progresguru.api.response.V2

/**
 * One object of Audiobook's "reviews" list. The app reads none of its fields, so Gson skips its keys.
 */
class Review
