package com.galratec.chat

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

// Themed dialog helper: app icon header, icon-chip rows, styled buttons
object Dlg {
    private fun dp(d: Float, v: Int) = (v * d).toInt()

    // icon name -> drawable
    fun icon(name: String) = when (name) {
        "calls", "call" -> R.drawable.ri_call
        "voice", "mic" -> R.drawable.ri_mic
        "photo", "camera" -> R.drawable.ri_camera
        "location" -> R.drawable.ri_location
        "map" -> R.drawable.ri_map
        "reply" -> R.drawable.ri_reply
        "notifications", "bell" -> R.drawable.ri_bell
        "lock", "secure" -> R.drawable.ri_lock
        "zoom" -> R.drawable.ri_zoom
        "update", "download" -> R.drawable.ri_update
        "screen", "phone" -> R.drawable.ri_phone_android
        "nearby", "bluetooth", "mesh" -> R.drawable.ri_nearby
        "signal" -> R.drawable.ri_signal
        "check" -> R.drawable.ri_check
        else -> R.drawable.ri_star
    }

    // themed dialog: title with app icon, icon-chip rows, styled buttons.
    // [rows] = (iconName, text)
    fun show(a: Activity, title: String, subtitle: String?, rows: List<Pair<String, String>>,
             ok: String, onOk: () -> Unit,
             cancel: String? = null, onCancel: (() -> Unit)? = null,
             cancelable: Boolean = true): AlertDialog? {
        if (a.isFinishing) return null
        val d = a.resources.displayMetrics.density
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(d, 22), dp(d, 22), dp(d, 22), dp(d, 8))
        }
        // header: app icon + title (+ subtitle beneath)
        box.addView(LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(a).apply { setImageResource(R.mipmap.ic_launcher) },
                LinearLayout.LayoutParams(dp(d, 46), dp(d, 46)))
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(d, 14), 0, 0, 0)
                addView(TextView(a).apply { text = title; textSize = 19f
                    setTypeface(typeface, Typeface.BOLD); setTextColor(Color.parseColor("#0E3B26")) })
                if (!subtitle.isNullOrEmpty())
                    addView(TextView(a).apply { text = subtitle; textSize = 13.5f
                        setTextColor(Color.parseColor("#5F6B66")) })
            })
        })
        // rows: icon chip + text
        box.addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(d, 14), 0, 0)
            for ((ic, text) in rows) addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(d, 7), 0, dp(d, 7))
                val chip = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor("#E3F5EA")) }
                addView(ImageView(a).apply {
                    setImageResource(icon(ic)); background = chip
                    setPadding(dp(d, 8), dp(d, 8), dp(d, 8), dp(d, 8))
                }, LinearLayout.LayoutParams(dp(d, 38), dp(d, 38)))
                addView(TextView(a).apply { this.text = text; textSize = 15f
                    setTextColor(Color.parseColor("#26332D")); setPadding(dp(d, 14), 0, 0, 0) },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            })
        })
        val content = android.widget.ScrollView(a).apply { addView(box) }
        val b = AlertDialog.Builder(a)
            .setView(content)
            .setCancelable(cancelable)
            .setPositiveButton(ok) { _, _ -> onOk() }
        if (cancel != null) b.setNegativeButton(cancel) { _, _ -> onCancel?.invoke() }
        val dlg = b.create()
        // style buttons and use a white card with rounded corners
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                setTextColor(Color.parseColor("#1FA855")); setTypeface(typeface, Typeface.BOLD)
            }
            dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(Color.parseColor("#7A8580"))
            dlg.window?.setBackgroundDrawable(
                GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(d, 22).toFloat() })
        }
        dlg.show()
        return dlg
    }
}
