/*
 * Holds one onboarding page's position, texts, image and colors, passed as Serializable.
 */
package net.selvovex.appointmentsplanner.onboarding

import java.io.Serializable

data class OnBoardingData (
    val position: Int,
    val title: String,
    val content: String,
    val image: Int,
    val bgColors: IntArray
): Serializable
