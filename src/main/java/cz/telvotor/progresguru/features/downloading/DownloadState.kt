/*
 * A book's download lifecycle: queued, active, finished, canceled or failed.
 */
package cz.telvotor.progresguru.features.downloading

enum class DownloadState{
    Downloaded, Downloading,
    Waiting, NotDownloaded,
    Canceled, Error
}
