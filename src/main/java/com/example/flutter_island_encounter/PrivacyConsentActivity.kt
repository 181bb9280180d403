package com.example.flutter_island_encounter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Shown by MainActivity until consent is given. Agree reopens MainActivity with the deep link
 * data and extras it was started with; Decline leaves without consent.
 */
class PrivacyConsentActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { setText(R.string.privacy_consent_message) })
            addView(Button(context).apply {
                setText(R.string.privacy_consent_agree)
                setOnClickListener { agree() }
            })
            addView(Button(context).apply {
                setText(R.string.privacy_consent_decline)
                setOnClickListener { finish() }
            })
        })
    }

    private fun agree() {
        PrivacyConsentHelper.agree(this)
        startActivity(Intent(this, MainActivity::class.java).apply {
            // MainActivity takes data as a deep link only on a VIEW intent.
            intent?.data?.let {
                data = it
                action = Intent.ACTION_VIEW
            }
            intent?.extras?.let { putExtras(it) }
            putExtra("privacy_just_agreed", true)
        })
        finish()
    }
}
