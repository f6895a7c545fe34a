package app.fenvimex.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import app.fenvimex.alarm.AlarmEngine
import app.fenvimex.data.session.SessionStore
import app.fenvimex.ui.invite.PendingInvite
import app.fenvimex.ui.theme.WakeMeTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Transparent system bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )

        // Loaded on every creation, recreation included, before alarms are rearmed or any screen
        // is shown.
        SessionStore.load(this)
        // Only on a fresh start, not when the activity is recreated.
        if (savedInstanceState == null) {
            // Rearming only on a fresh start keeps a rotation or other recreation from rearming
            // every alarm again.
            AlarmEngine.rearmAll(this, "приложение открыто")
            // The launch intent may carry an invite.
            PendingInvite.offer(intent)
        }

        setContent { WakeMeTheme { AppRoot() } }
    }

    // An intent delivered to the running activity may carry an invite too.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        PendingInvite.offer(intent)
    }
}
