/*
 * Shows a full-screen page built from the app's own content: a white vertical layout with the
 * icon, headline, text, image and a Close button, added over the current activity's decor view.
 * Clearing the agent's state reports it loaded right away, so a show can follow without a network
 * load. Tapping the page reports a click and opens the destination URL. Close removes the page and
 * finishes the content, and dispose removes it as well.
 */
package com.cleversolutions.internal.lastpagead

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.internal.mediation.AgentsManager
import com.cleversolutions.internal.mediation.NetworkSettings
import com.cleversolutions.internal.services.SdkCore

/**
 * Shows the app's own [LastPageAdContent] full screen over the current activity. A click opens
 * the destination; the close button finishes the content.
 */
internal class LastPageAgent(
    private val content: LastPageAdContent,
    owner: AgentsManager
) : AdAgent() {

    private var view: View? = null

    /**
     * Takes the given manager as owner and registers under the network name "LastPage", with no
     * other settings.
     */
    init {
        manager = owner
        setNetworkInfo(NetworkSettings("LastPage"))
    }

    /**
     * Reports the agent loaded at once, without calling the base clearState.
     */
    override fun clearState() {
        onAdLoaded()
    }

    override fun onShow() {
        val activity = this.activity
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.WHITE)
        }
        val icon = ImageView(activity)
        val image = ImageView(activity)
        layout.addView(icon)
        layout.addView(TextView(activity).apply {
            text = content.getHeadline()
            textSize = 24f
            setTextColor(Color.BLACK)
        })
        layout.addView(TextView(activity).apply {
            text = content.getAdText()
            setTextColor(Color.DKGRAY)
        })
        layout.addView(image)
        layout.addView(Button(activity).apply {
            text = "Close"
            setOnClickListener { close() }
        })
        // Taps on the texts and images fall through to the layout, so any tap outside the button
        // counts as a click.
        layout.setOnClickListener { openDestination() }
        (activity.window.decorView as ViewGroup).addView(
            layout,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        // Kept so that close and dispose can remove this page; the images load only after the page
        // is attached, then the show is reported.
        view = layout
        loadImage(content.getIconURL(), icon)
        loadImage(content.getImageURL(), image)
        onAdShown()
    }

    private fun loadImage(url: String, target: ImageView) {
        // An empty URL leaves its ImageView blank; a Picasso failure is reported, not thrown.
        if (url.isNotEmpty()) {
            try {
                SdkCore.picasso.load(url).into(target)
            } catch (e: Throwable) {
                reportError("Load image: $e")
            }
        }
    }

    private fun openDestination() {
        onAdClicked()
        try {
            // A malformed URL, or no app to view it, is reported as an error rather than ending
            // the show.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(content.getDestinationURL()))
            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Throwable) {
            reportError("Open destination: $e")
        }
    }

    private fun close() {
        removeView()
        postContentFinished()
    }

    private fun removeView() {
        // Detaches the page from whatever parent holds it; a second call, as in close followed by
        // dispose, does nothing.
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        view = null
    }

    /**
     * Removes the page even when the content was never closed with its button.
     */
    override fun dispose() {
        super.dispose()
        removeView()
    }
}
