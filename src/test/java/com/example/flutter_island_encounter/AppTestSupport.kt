package com.example.flutter_island_encounter

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

internal val app: Application
    get() = RuntimeEnvironment.getApplication()

/** Consent as an earlier run of the app persisted it. */
internal fun persistConsent() {
    app.getSharedPreferences("privacy_consent", Context.MODE_PRIVATE).edit().putBoolean("agreed", true).commit()
}

/** MainActivity as the launcher, or a VIEW intent for [link], starts it: created, started, resumed. */
internal fun launchMain(link: String? = null): ActivityController<MainActivity> {
    val intent = Intent(app, MainActivity::class.java)
    link?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}
