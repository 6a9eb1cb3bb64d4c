package com.galrinia.chat.push

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import androidx.core.app.LocaleManagerCompat

/**
 * Returns a [android.content.Context] whose `getString` resolves in the per-app language. Below API 33 the
 * app's locales are applied to a configuration context; on API 33+ or without per-app locales the context is
 * returned unchanged.
 */
object AppLocaleContext {
    fun localized(context: Context): Context {
        // API 33+ applies per-app locales to resources itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return context
        val locales = LocaleManagerCompat.getApplicationLocales(context)
        // Empty means no per-app language is set, so the system locale applies.
        if (locales.isEmpty) return context
        val config = Configuration(context.resources.configuration)
        // Converts via language tags from the compat list to the platform LocaleList.
        config.setLocales(LocaleList.forLanguageTags(locales.toLanguageTags()))
        return context.createConfigurationContext(config)
    }
}
