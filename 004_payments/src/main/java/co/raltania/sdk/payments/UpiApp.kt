package co.raltania.sdk.payments

import android.graphics.drawable.Drawable

/**
 * Holds a UPI app's display name, package name and icon drawable.
 */
data class UpiApp(
    val name: String,
    val packageName: String,
    val icon: Drawable
)
