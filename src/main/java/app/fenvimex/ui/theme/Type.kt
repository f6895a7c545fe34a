/*
 * Builds two font families from variable font resources, each with one entry per pinned weight.
 * WakeTypography uses Lora for the display, headline and large title styles and Nunito for the
 * rest. The private helper creates each weight entry, and it must be declared before the families
 * that call it at initialization.
 */
package app.fenvimex.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import app.fenvimex.R

/**
 * Lora registers only weights 500 and 600, and every Lora style below asks for W600.
 */
val lora = FontFamily(
    variable(R.font.lora, 500),
    variable(R.font.lora, 600),
)

val Nunito = FontFamily(
    variable(R.font.nunito, 400),
    variable(R.font.nunito, 600),
    variable(R.font.nunito, 700),
    variable(R.font.nunito, 800),
)

/**
 * Roles not set here, such as displayMedium, headlineSmall, titleSmall and labelMedium, keep the
 * Material defaults instead of Lora or Nunito.
 */
val WakeTypography = Typography(
    displayLarge = TextStyle(
        fontFamily = lora,
        fontWeight = FontWeight.W600,
        fontSize = 52.sp,
        lineHeight = 56.sp,
    ),
    headlineMedium = TextStyle(
        fontFamily = lora,
        fontWeight = FontWeight.W600,
        fontSize = 28.sp,
        lineHeight = 34.sp,
    ),
    titleLarge = TextStyle(
        fontFamily = lora,
        fontWeight = FontWeight.W600,
        fontSize = 20.sp,
        lineHeight = 26.sp,
    ),
    titleMedium = TextStyle(
        fontFamily = Nunito,
        fontWeight = FontWeight.W800,
        fontSize = 16.sp,
        lineHeight = 22.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = Nunito,
        fontWeight = FontWeight.W400,
        fontSize = 16.sp,
        lineHeight = 24.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = Nunito,
        fontWeight = FontWeight.W400,
        fontSize = 15.sp,
        lineHeight = 22.sp,
    ),
    bodySmall = TextStyle(
        fontFamily = Nunito,
        fontWeight = FontWeight.W600,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
    labelLarge = TextStyle(
        fontFamily = Nunito,
        fontWeight = FontWeight.W800,
        fontSize = 15.sp,
        lineHeight = 20.sp,
    ),
    labelSmall = TextStyle(
        fontFamily = Nunito,
        fontWeight = FontWeight.W800,
        fontSize = 12.sp,
        lineHeight = 16.sp,
    ),
)

/**
 * Every entry points at the same variable file but pins its weight axis to the requested value.
 * For example, variable(R.font.nunito, 800) yields a Font tagged FontWeight(800) whose wght
 * variation is also 800, so matching and drawing use one weight. FontWeight accepts only 1 to
 * 1000.
 */
@OptIn(ExperimentalTextApi::class)
private fun variable(resource: Int, weight: Int): Font =
    Font(
        resId = resource,
        weight = FontWeight(weight),
        variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
    )
