package cz.telvotor.progresguru.api.response.V2

/**
 * The object under Audiobook's "example_long" key. The app reads none of its fields, so Gson skips its keys.
 */
class ExampleLong
