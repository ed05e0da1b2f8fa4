package cz.telvotor.progresguru.api.response.V2

/**
 * One object of Audiobook's "categories" list. The app reads none of its fields, so Gson skips its keys.
 */
class Category
