/*
 * Renders the subscription screen from two state sources: the signed-in account in SessionStore
 * and the UI state held by SubscribeViewModel. Both are collected with lifecycle awareness, so the
 * screen recomposes whenever either changes. The headline, body text and activation button label
 * are derived from the activated, activating and locked flags. The two checkout buttons ask the
 * view model for a URL and hand it to the system as a view intent. The key card sends typed text
 * to setCode and the button tap to activate, then shows whatever code and error the view model
 * puts back into state.
 */
package app.fenvimex.ui.subscribe

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.fenvimex.data.api.Plan
import app.fenvimex.data.session.SessionStore
import app.fenvimex.ui.PillButton
import app.fenvimex.ui.PillStyle
import app.fenvimex.ui.ScreenTopBar
import app.fenvimex.ui.SunriseIllustration
import app.fenvimex.ui.WakeCard
import app.fenvimex.ui.WakeTextField
import app.fenvimex.ui.theme.WakeColors
import app.fenvimex.ui.theme.lora

/**
 * Subscription screen: lists the plans, opens the checkout page on the website
 * and lets the user activate a key bought there.
 */
@Composable
fun SubscribeScreen(
    onBack: () -> Unit,
    viewModel: SubscribeViewModel = viewModel()
) {
    // When there is no account, account is null, so locked below is false and the screen shows the
    // default headline.
    val account by SessionStore.account.collectAsStateWithLifecycle()
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Captured during composition so the click lambdas can start an activity later without their
    // own context.
    val context = LocalContext.current
    // Signed in, but access has run out.
    val locked = account?.hasAccess == false

    // The insets and padding come after verticalScroll, so they apply inside the scrolling content
    // and scroll along with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WakeColors.background)
            .verticalScroll(rememberScrollState())
            .systemBarsPadding()
            .padding(horizontal = 22.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        ScreenTopBar(title = "Подписка", onBack = onBack)

        SunriseIllustration()

        // Order matters: activated is checked before locked, so right after a successful
        // activation the thank-you headline shows even if the account still reports no access.
        Text(
            text = when {
                state.activated -> "Ключ активирован"
                locked -> "Пробный период закончился"
                else -> "Подписка «Разбуди меня»"
            },
            style = TextStyle(
                fontFamily = lora,
                fontWeight = FontWeight.W600,
                fontSize = 28.sp,
                lineHeight = 34.sp
            ),
            color = WakeColors.text,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )

        // Only activated changes this text; a locked account sees the same explanation as one that
        // has not subscribed.
        Text(
            text = if (state.activated) {
                "Спасибо! Можно снова звать близких и получать от них новые записи."
            } else {
                "Будильники работают всегда. Подписка нужна, чтобы близкие записывали " +
                    "для них новое и чтобы приглашать новых людей."
            },
            style = MaterialTheme.typography.bodyLarge,
            color = WakeColors.textMuted,
            textAlign = TextAlign.Center
        )

        // One card per plan, in list order; an empty list simply leaves this gap out.
        state.plans.forEach { plan -> PlanCard(plan = plan) }

        Text(
            text = "Один ключ — на двоих: второе место отдайте тому, кто вас будит. После этого " +
                "вы увидите друг друга в приложении. Записывать для чужих будильников можно " +
                "бесплатно и без подписки.",
            style = MaterialTheme.typography.bodySmall,
            color = WakeColors.textMuted,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )

        // The URL is fetched from the view model at click time, not during composition.
        PillButton(
            text = "Оплатить на сайте",
            onClick = { openCheckout(context, viewModel.checkoutUrl()) },
            modifier = Modifier.fillMaxWidth(),
            height = 56.dp
        )

        WakeCard {
            Text(
                text = "У меня есть ключ",
                style = MaterialTheme.typography.titleMedium,
                color = WakeColors.text
            )
            // The field is fully controlled: it displays state.code and every edit goes through
            // setCode, so the view model decides what text appears.
            WakeTextField(
                value = state.code,
                onValueChange = viewModel::setCode,
                label = "Ключ с сайта",
                imeAction = ImeAction.Done,
                error = state.error
            )
            // Disabled while a request is running and while the code is empty or whitespace only,
            // so activate cannot be tapped again mid-check.
            PillButton(
                text = if (state.activating) "Проверяем…" else "Активировать",
                onClick = viewModel::activate,
                enabled = !state.activating && state.code.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            )
        }

        // Opens the same checkout URL as the main pay button and differs only in its quieter
        // style.
        PillButton(
            text = "Подарить подписку близкому",
            onClick = { openCheckout(context, viewModel.checkoutUrl()) },
            style = PillStyle.Quiet,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun PlanCard(plan: Plan) {
    // One shape instance is shared by clip, background and border, so all three keep the same
    // rounded corners.
    val shape = RoundedCornerShape(24.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(WakeColors.surface)
            .border(2.dp, WakeColors.outline, shape)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title column all the width the price does not need, which pushes
        // the price to the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = plan.title,
                style = MaterialTheme.typography.titleMedium,
                color = WakeColors.text
            )
            // A null days value marks the one-time lifetime plan; for example, days = 30 renders
            // as "на 30 дней".
            Text(
                text = plan.days?.let { "на $it дней" } ?: "один раз и навсегда",
                style = MaterialTheme.typography.bodySmall,
                color = WakeColors.textMuted
            )
        }
        // The price is shown exactly as it arrives from Plan, with the ruble sign appended and no
        // formatting.
        Text(
            text = "${plan.price} ₽",
            style = TextStyle(
                fontFamily = lora,
                fontWeight = FontWeight.W600,
                fontSize = 24.sp
            ),
            color = WakeColors.text
        )
    }
}

// Opens the checkout page in the browser.
private fun openCheckout(context: Context, url: String) {
    // The implicit intent names no package, so the system picks the app that handles the URL's
    // scheme.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
