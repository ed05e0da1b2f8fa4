/*
 * Maps a stored or passed-in string to a list or grid layout, and flips between the two layouts.
 * Unknown or null input falls back to LIST.
 */
package cz.telvotor.progresguru.model

enum class DisplayMode(val value: String) {
    LIST("list"),
    GRID("grid");

    companion object {
        public fun findByValue(value: String?): DisplayMode {
            val value = value?.lowercase()

            return DisplayMode.entries.find { it.value == value } ?: LIST
        }

        public fun findInverted(value: DisplayMode?): DisplayMode {
            // With two entries, LIST gives GRID, GRID gives LIST, and null gives LIST, the first
            // entry that differs.
            return DisplayMode.entries.find { it != value } ?: LIST
        }
    }
}
