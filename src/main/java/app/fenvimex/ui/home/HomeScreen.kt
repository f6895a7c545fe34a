package app.fenvimex.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumePauseEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import app.fenvimex.ui.components.WakeCard
import app.fenvimex.ui.theme.WakeColors

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onOpenAlarm: (Long) -> Unit,
    onOpenPaywall: () -> Unit,
    vm: HomeViewModel = viewModel(),
) {
    val s by vm.state.collectAsState()
    val trialEnded by vm.trialEnded.collectAsState()

    // Подтянуть свежее при каждом заходе на экран.
    // Ленивое обновление при возврате на экран (onResume).
    LifecycleResumePauseEffect(Unit) {
        vm.refresh()
        // The block is empty because nothing started on resume needs stopping, but the effect
        // still requires it.
        onPauseOrDispose { }
    }

    // The pull-to-refresh spinner follows s.syncing rather than the refresh call, so it shows only
    // while the state reports syncing.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Будильники", color = WakeColors.text) }) },
        containerColor = WakeColors.bg,
    ) { pad ->
        PullToRefreshBox(
            isRefreshing = s.syncing,
            onRefresh = vm::refresh,
            modifier = Modifier.fillMaxSize().padding(pad),
        ) {
            LazyColumn(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Items render in declaration order, so the trial banner always comes first.
                if (trialEnded) item {
                    WakeCard(onClick = onOpenPaywall) {
                        Text("Пробный период закончился", color = WakeColors.onPrimarySoft, style = MaterialTheme.typography.titleMedium)
                        Text("Будильники и записи на месте. Нажмите, чтобы узнать о подписке.", color = WakeColors.onPrimarySoft, style = MaterialTheme.typography.bodySmall)
                    }
                }
                if (s.offline) item {
                    WakeCard {
                        Text("Нет связи с сервером. Будильники работают, а изменения отправятся, когда появится интернет.", color = WakeColors.textMuted, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // When offline, lastSync is null, so the chip shows no sync time.
                item { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) { StatusChip(syncing = s.syncing, lastSync = if (s.offline) null else "сейчас") } }
                item { Text("Мои будильники", color = WakeColors.text, style = MaterialTheme.typography.titleMedium) }
                // An empty list shows a placeholder card instead of rows; a row without timeLabel
                // shows hour:minute with the minute padded, e.g. 7 and 5 give "7:05".
                if (s.own.isEmpty()) {
                    item {
                        WakeCard {
                            Text("Будильников пока нет", color = WakeColors.text, style = MaterialTheme.typography.titleMedium)
                            Text("Поставьте будильник и позовите близкого человека — утром вас разбудит родной голос.", color = WakeColors.textMuted, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                } else items(s.own, key = { it.id }) { a ->
                    AlarmRow(a.label, a.timeLabel ?: "${a.hour}:${"%02d".format(a.minute)}") { onOpenAlarm(a.id) }
                }
                // This heading is always shown; an empty shared list gets a hint line below it.
                item { Spacer(Modifier.height(6.dp)); SectionHeading("Пришло", hint = "вы проснулись под записанный для вас голос") }
                // Own and shared rows live in one LazyColumn, so their keys must be unique across
                // both lists; a duplicate key throws.
                if (s.shared.isNotEmpty()) items(s.shared, key = { it.id }) { a ->
                    AlarmRow(a.label, a.timeLabel, badge = "от ${a.fromLabel}")
                } else item { Text("Напишите близкому, чтобы он записал вам пробуждение.", color = WakeColors.textSoft, style = MaterialTheme.typography.bodyMedium) }
            }
        }
    }
}
