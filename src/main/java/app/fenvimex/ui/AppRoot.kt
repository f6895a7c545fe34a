/*
 * Builds the app's navigation graph and decides where it starts from the signed-in state in
 * SessionStore. Account and pending invite code are collected as lifecycle-aware state, and
 * `signedIn` drives three things: scheduling the periodic sync, the start destination, and the
 * `key` that throws away the whole back stack when the session changes. Each screen gets only
 * callbacks that call the shared `nav` controller, so every route change in the app happens here.
 * A pending invite code is opened once, on a signed-in graph, and then cleared so it is not opened
 * again.
 */
package app.fenvimex.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import app.fenvimex.data.session.SessionStore
import app.fenvimex.data.sync.SyncWorker
import app.fenvimex.ui.access.AccessScreen
import app.fenvimex.ui.alarm.AlarmDetailsScreen
import app.fenvimex.ui.alarm.AlarmEditorScreen
import app.fenvimex.ui.alarm.AlarmEditorViewModel
import app.fenvimex.ui.auth.RegisterScreen
import app.fenvimex.ui.auth.SignInScreen
import app.fenvimex.ui.clip.ClipScreen
import app.fenvimex.ui.home.HomeScreen
import app.fenvimex.ui.invite.AcceptInviteScreen
import app.fenvimex.ui.invite.EnterCodeScreen
import app.fenvimex.ui.invite.PendingInvite
import app.fenvimex.ui.rings.ReplayScreen
import app.fenvimex.ui.settings.SettingsScreen
import app.fenvimex.ui.subscribe.SubscribeScreen

/**
 * Top-level navigation. Start destination follows the session: signed-out users land on Sign in, signed-in users on Home.
 */
@Composable
fun AppRoot() {
    // Read here because the context is needed inside the effect below.
    val context = LocalContext.current
    val account by SessionStore.account.collectAsStateWithLifecycle()
    val pendingCode by PendingInvite.code.collectAsStateWithLifecycle()
    // Any non-null account counts as signed in; the rest of the file uses only this boolean.
    val signedIn = account != null

    // Schedule the periodic sync once there is a session.
    LaunchedEffect(signedIn) { if (signedIn) SyncWorker.schedulePeriodic(context) }

    // The navigation state is rebuilt whenever the session flips.
    key(signedIn) {
        // A new controller is created each time the `key` block is rebuilt, so signing out from
        // Settings drops Home and Settings and leaves only Sign in.
        val nav = rememberNavController()

        // Open a pending invite code once signed in, then clear it.
        LaunchedEffect(signedIn, pendingCode) {
            // Copied to a local because the delegated state property cannot be smart-cast after
            // the null check.
            val code = pendingCode
            // A code that arrives while signed out stays pending; after sign-in the rebuilt block
            // runs this effect again and opens it.
            if (signedIn && code != null) {
                nav.navigate(AcceptInviteRoute(code))
                // Cleared only after navigating, so the effect restarts with a null code and does
                // not push a second accept screen.
                PendingInvite.consume()
            }
        }

        // The start destination is read only when the host is created, which is why the
        // surrounding `key` is needed to switch it.
        NavHost(navController = nav, startDestination = if (signedIn) HomeRoute else SignInRoute) {
            composable<SignInRoute> {
                SignInScreen(
                    onRegister = { nav.navigate(RegisterRoute) },
                )
            }
            composable<RegisterRoute> {
                RegisterScreen(
                    onBack = { nav.popBackStack() },
                )
            }
            // A new alarm opens the editor with the NEW_ALARM value in place of a real id; the
            // editor's save handler checks for that value.
            composable<HomeRoute> {
                HomeScreen(
                    onSettings = { nav.navigate(SettingsRoute) },
                    onOpenAlarm = { alarmId -> nav.navigate(AlarmDetailsRoute(alarmId = alarmId)) },
                    onNewAlarm = { nav.navigate(AlarmEditorRoute(alarmId = AlarmEditorViewModel.NEW_ALARM)) },
                    onRecord = { alarm ->
                        nav.navigate(ClipRoute(
                            grantId = alarm.grantId, ownerName = alarm.ownerName,
                            time = alarm.time, weekdays = alarm.weekdays,
                        ))
                    },
                    onEnterCode = { nav.navigate(EnterCodeRoute) },
                    onSubscribe = { nav.navigate(SubscribeRoute) },
                )
            }
            composable<SettingsRoute> { SettingsScreen(onBack = { nav.popBackStack() }) }
            composable<SubscribeRoute> {
                SubscribeScreen(onBack = { nav.popBackStack() })
            }
            // `toRoute` rebuilds the typed route from the entry's arguments, so this screen gets
            // the id it was opened with.
            composable<AlarmDetailsRoute> { entry ->
                val route = entry.toRoute<AlarmDetailsRoute>()
                // Access takes id, clock and weekdays from the object passed to the callback, not
                // from this route.
                AlarmDetailsScreen(
                    alarmId = route.alarmId,
                    onBack = { nav.popBackStack() },
                    onEdit = { nav.navigate(AlarmEditorRoute(alarmId = route.alarmId)) },
                    onAccess = { nav.navigate(AccessRoute(alarmId = it.id, time = it.clock, weekdays = it.weekdays)) },
                    onReplay = { nav.navigate(ReplayRoute(alarmId = route.alarmId)) },
                )
            }
            composable<AlarmEditorRoute> { entry ->
                val route = entry.toRoute<AlarmEditorRoute>()
                // Deleting pops everything above Home, including a details screen the editor was
                // opened from.
                AlarmEditorScreen(
                    alarmId = route.alarmId,
                    onCancel = { nav.popBackStack() },
                    onSaved = { newId ->
                        if (route.alarmId == AlarmEditorViewModel.NEW_ALARM) {
                            // A new alarm swaps the editor for the details of the
                            // saved alarm, so back leads to Home and not into the editor again. An
                            // existing alarm just returns to the screen that opened the editor.
                            nav.navigate(AlarmDetailsRoute(alarmId = newId)) {
                                // Example: Home → Editor(NEW) → save → Home → Details(newId); the
                                // editor entry is removed.
                                popUpTo<AlarmEditorRoute> { inclusive = true }
                            }
                        } else nav.popBackStack()
                    },
                    onDeleted = { nav.popBackStack(HomeRoute, inclusive = false) },
                )
            }
            composable<AccessRoute> { entry ->
                val route = entry.toRoute<AccessRoute>()
                AccessScreen(
                    alarmId = route.alarmId, time = route.time, weekdays = route.weekdays,
                    onBack = { nav.popBackStack() },
                )
            }
            composable<ReplayRoute> { entry ->
                val route = entry.toRoute<ReplayRoute>()
                ReplayScreen(alarmId = route.alarmId, onBack = { nav.popBackStack() })
            }
            // Back goes to whatever opened code entry, normally Home.
            composable<EnterCodeRoute> {
                EnterCodeScreen(
                    onBack = { nav.popBackStack() },
                    // Replace the manual code entry with its accept screen.
                    onSubmit = { code -> nav.navigate(AcceptInviteRoute(code)) { popUpTo<EnterCodeRoute> { inclusive = true } } },
                )
            }
            composable<AcceptInviteRoute> { entry ->
                val route = entry.toRoute<AcceptInviteRoute>()
                // Later always returns to Home, whether the code came from manual entry or from a
                // pending invite.
                AcceptInviteScreen(
                    code = route.code,
                    onAccepted = { grant ->
                        nav.navigate(ClipRoute(grantId = grant.grantId, ownerName = grant.ownerName,
                            time = grant.time, weekdays = grant.weekdays)) {
                            // Accepting replaces the accept screen with Clip, so after manual
                            // entry the stack is Home → Clip, because the entry screen was already
                            // replaced.
                            popUpTo<AcceptInviteRoute> { inclusive = true }
                        }
                    },
                    onLater = { nav.popBackStack(HomeRoute, inclusive = false) },
                )
            }
            // All clip details come from the route arguments, which are filled either from a Home
            // alarm or from an accepted grant.
            composable<ClipRoute> { entry ->
                val route = entry.toRoute<ClipRoute>()
                ClipScreen(grantId = route.grantId, ownerName = route.ownerName, time = route.time,
                    weekdays = route.weekdays, onBack = { nav.popBackStack() })
            }
        }
    }
}
