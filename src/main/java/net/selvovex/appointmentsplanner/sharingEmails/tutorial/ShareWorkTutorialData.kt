/*
 * Describes one tutorial slide: its index, title, body text, image resource and three background
 * gradient colors.
 */
package net.selvovex.appointmentsplanner.sharingEmails.tutorial

import java.io.Serializable

data class ShareWorkTutorialData (
    val position: Int,
    val title: String,
    val content: String,
    var image: Int,
    val bgColors: IntArray
) : Serializable
