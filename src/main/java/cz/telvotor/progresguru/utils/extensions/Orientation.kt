/*
 * Screen orientations that display rotations are mapped onto.
 */
package cz.telvotor.progresguru.utils.extensions

enum class Orientation {
    PORTRAIT,
    LANDSCAPE_RIGHT,
    LANDSCAPE_LEFT
}
