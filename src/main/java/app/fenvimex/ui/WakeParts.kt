package app.fenvimex.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.fenvimex.ui.theme.WakeColors

/** Тёплая карточка; нажатие и долгое нажатие — по желанию. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun WakeCard(
    modifier: Modifier = Modifier,
    color: Color = WakeColors.surface,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(24.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(6.dp, shape, ambientColor = WakeColors.cardShadow, spotColor = WakeColors.cardShadow)
            .clip(shape)
            .background(color)
            .then(
                if (onClick != null || onLongClick != null) {
                    Modifier.combinedClickable(onClick = onClick ?: {}, onLongClick = onLongClick)
                } else Modifier
            )
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/** Кнопка-«таблетка» в одном из трёх стилей; выключенная — приглушена. */
@Composable
internal fun PillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: PillStyle = PillStyle.Primary,
    enabled: Boolean = true,
    height: Dp = 48.dp,
) {
    val shape = RoundedCornerShape(50)
    val (background, content) = when (style) {
        PillStyle.Primary -> WakeColors.primary to Color.White
        PillStyle.Outline -> Color.Transparent to WakeColors.primaryText
        PillStyle.Quiet -> WakeColors.surfaceWarm to WakeColors.text
    }
    Box(
        modifier = modifier
            .height(height)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(shape)
            .background(background)
            .then(if (style == PillStyle.Outline) Modifier.border(2.dp, WakeColors.outline, shape) else Modifier)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = content, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
fun IconCircleButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(WakeColors.surface)
            .border(1.5.dp, WakeColors.outline, CircleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, modifier = Modifier.size(22.dp), tint = WakeColors.text)
    }
}

@Composable
fun WakeToggle(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = WakeColors.primary,
            uncheckedThumbColor = WakeColors.textFaint,
            uncheckedTrackColor = WakeColors.track,
            uncheckedBorderColor = WakeColors.outline,
        ),
    )
}

/** Заголовок экрана с кнопкой «Назад». */
@Composable
fun ScreenTopBar(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconCircleButton(WakeIcons.back, "Назад", onBack)
        Text(title, color = WakeColors.text, style = MaterialTheme.typography.titleLarge)
    }
}

/** Солнце над двумя холмами. */
@Composable
fun SunriseIllustration() {
    Canvas(modifier = Modifier.fillMaxWidth().height(120.dp).clipToBounds()) {
        drawCircle(WakeColors.primarySoft, radius = size.height * 0.6f, center = Offset(size.width / 2, size.height * 0.75f))
        drawCircle(WakeColors.primary, radius = size.height * 0.35f, center = Offset(size.width / 2, size.height * 0.75f))
        drawOval(WakeColors.successSoft, topLeft = Offset(-size.width * 0.2f, size.height * 0.7f), size = size.copy(width = size.width * 0.8f))
        drawOval(WakeColors.success, topLeft = Offset(size.width * 0.35f, size.height * 0.8f), size = size.copy(width = size.width * 0.9f))
    }
}

@Composable
fun WakeTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    isPassword: Boolean = false,
    helper: String? = null,
    error: String? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        isError = error != null,
        supportingText = (error ?: helper)?.let { { Text(it) } },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = WakeColors.primary,
            unfocusedBorderColor = WakeColors.outline,
            focusedLabelColor = WakeColors.primaryText,
            cursorColor = WakeColors.primary,
        ),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Первая буква имени в цветном круге; цвет зависит от имени. */
@Composable
fun Avatar(name: String, modifier: Modifier = Modifier, size: Dp = 44.dp) {
    val (background, letter) = listOf(
        WakeColors.primarySoft to WakeColors.onPrimarySoft,
        WakeColors.successSoft to WakeColors.successText,
        WakeColors.lavenderSoft to WakeColors.lavenderText,
    )[Math.floorMod(name.hashCode(), 3)]
    Box(
        modifier = modifier.size(size).clip(CircleShape).background(background),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            name.trim().take(1).uppercase(),
            color = letter,
            style = MaterialTheme.typography.titleMedium.copy(fontSize = MaterialTheme.typography.titleMedium.fontSize * (size / 44.dp)),
        )
    }
}

@Composable
fun StatusDot(color: Color) {
    Box(Modifier.size(10.dp).clip(CircleShape).background(color))
}
