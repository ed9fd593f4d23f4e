/*
 * Stand-in for the screen fragment of the React Native navigation library: it receives the
 * transition progress of its screen and says whether the screen is being removed.
 */
package com.swmansion.rnscreens

open class B_2 {
  /** Whether the screen is being removed. */
  var removing = false

  fun u0() = removing

  /** Receives the progress of the screen's transition, from 0 to 1, and whether it is closing. */
  open fun j2(progress: Float, closing: Boolean) {}
}
