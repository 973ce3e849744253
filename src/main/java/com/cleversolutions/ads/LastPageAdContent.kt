package com.cleversolutions.ads

/**
 * Content of the Last Page ad, shown when no other ad is ready.
 * The destination URL is opened on a click and must not be empty.
 */
class LastPageAdContent(
    private val headline: String,
    private val adText: String,
    private val destinationURL: String,
    private val imageURL: String,
    private val iconURL: String
) {
    fun getHeadline(): String = headline
    fun getAdText(): String = adText
    fun getDestinationURL(): String = destinationURL
    fun getImageURL(): String = imageURL
    fun getIconURL(): String = iconURL
}
