/*
 * Thrown when the user cancels a download, for callers to catch.
 */
package cz.telvotor.progresguru.features.downloading

class CancelException : IllegalStateException("User cancel downloading, you should catch this and set book state to canceled")
