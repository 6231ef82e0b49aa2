package net.selvovex.appointmentsplanner.utils

/**
 * The colours offered for services, in the order the service picker shows them; each service
 * (colour label) is keyed by one of these hex strings.
 */
object ServiceColorPalette {

    private val colors = listOf(
        "#9FA8DA",
        "#B39DDB",
        "#CE93D8",
        "#F48FB1",
        "#EF9A9A",
        "#A5D6A7",
        "#80CBC4",
        "#80DEEA",
        "#81D4FA",
        "#90CAF9",
        "#FFCC80",
        "#FFE082",
        "#FFF59D",
        "#E6EE9C",
        "#C5E1A5",
        "#B0BEC5",
        "#BCAAA4",
        "#FFAB91",
        "#616161",
        "#EEEEEE"
    )

    fun getColors(): List<String> = colors
}
