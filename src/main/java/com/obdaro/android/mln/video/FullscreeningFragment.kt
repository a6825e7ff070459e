package com.obdaro.android.mln.video

/**
 * A page that can take the whole screen; back leaves its full-screen state first.
 */
interface FullscreeningFragment {
    /** Returns true when the press was used (e.g. to leave full screen). */
    fun backPressed(): Boolean
}
