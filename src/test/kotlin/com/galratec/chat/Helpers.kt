package com.galratec.chat

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper

/** Every text shown in a view tree, such as a dialog's decor view. */
fun texts(v: View): List<String> =
    if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

/** Runs the main looper until ok holds; fails with what after 10 s. */
fun until(what: String = "timed out", ok: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!ok()) { assertTrue(what, System.currentTimeMillis() < end); ShadowLooper.idleMainLooper(); Thread.sleep(20) }
}
