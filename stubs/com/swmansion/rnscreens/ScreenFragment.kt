/*
 * Stand-in for the screen fragment of the React Native navigation library: it receives the
 * transition progress of its screen and says whether the screen is resumed.
 */
package com.swmansion.rnscreens

open class ScreenFragment {
  /** Whether the screen is resumed, as a fragment's isResumed reports it. */
  var isResumed = false

  /** Receives the progress of the screen's transition, from 0 to 1, and whether it is closing. */
  open fun dispatchTransitionProgressEvent(progress: Float, closing: Boolean) {}
}
