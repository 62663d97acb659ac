/*
 * Holds the text, icon and header snippets used by the main screen's Compose UI as lambdas created
 * once in a singleton. Because of this, callers get the same instance on every recomposition
 * instead of building a new lambda each time. Lambdas with a RowScope receiver fit row-shaped
 * content slots, and the receiver-less ones fit plain composable slots. Every string is looked up
 * through stringResource when the lambda runs, so the current locale and configuration apply each
 * time. No field holds mutable state; the object only shares fixed lambdas.
 */
package br.com.mivitec.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Suppress("ObjectPropertyName", "ComposableLambdaParameterNaming", "ComposableLambdaParameterPosition")
@Stable
internal object ComposableSingletonsMainActivity {
    @JvmField
    val locationDisclosureContinue: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.location_disclosure_continue))
    }
    @JvmField
    val locationDisclosureNotNow: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.location_disclosure_not_now))
    }
    /**
     * The heading semantics lets accessibility services announce this title as a heading and jump
     * to it when navigating by headings.
     */
    @JvmField
    val locationDisclosureTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.location_disclosure_title), modifier = Modifier.semantics(properties = {
            heading()
        }))
    }
    @JvmField
    val locationDisclosureBody: @Composable () -> Unit = {
        Text(stringResource(R.string.location_disclosure_body))
    }
    /**
     * Lays out the wordmark above the tagline, both left-aligned. It uses 20dp horizontal and 18dp
     * vertical padding and a 4dp gap between the two children.
     */
    @JvmField
    val networkHeader: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 18.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            // The image fills the available width but is capped at 58dp tall. ContentScale.Fit
            // scales the wordmark to fit inside that box without cropping and keeps its aspect
            // ratio, so on wide screens the height limits its size. Its content description is the
            // app name, and it is marked as a heading for accessibility.
            Image(
                painter = painterResource(R.drawable.transcendental_wordmark),
                contentDescription = stringResource(R.string.app_name),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp)
                    .semantics(properties = {
                        heading()
                    }),
                contentScale = ContentScale.Fit
            )
            // The tagline takes its color and text style from the current MaterialTheme, so it
            // follows theme changes.
            Text(stringResource(R.string.network_tagline), color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.titleMedium)
        }
    }
    @JvmField
    val updateDownload: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_download))
    }
    @JvmField
    val updateLater: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_later))
    }
    @JvmField
    val retryLoad: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.retry))
    }
    /**
     * This shows the same text as retryLoad but is a separate instance.
     */
    @JvmField
    val retrySchedule: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.retry))
    }
    @JvmField
    val showPolls: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.show_polls))
    }
    @JvmField
    val teamMenu: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.team_menu))
    }
    @JvmField
    val tryAgain: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.try_again))
    }
    @JvmField
    val radioClockChooseTime: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.radio_clock_choose_time))
    }
    @JvmField
    val radioClockActivate: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.radio_clock_activate))
    }
    @JvmField
    val radioClockDisable: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.radio_clock_disable))
    }
    @JvmField
    val radioClockTest: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.radio_clock_test))
    }
    @JvmField
    val testProgramNotification: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.test_program_notification))
    }
    @JvmField
    val volumeDown: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.volume_down))
    }
    @JvmField
    val volumeUp: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.volume_up))
    }
    /**
     * The icon has a null content description because the Text beside it already names the alerts
     * action. The 6dp end padding keeps the icon from touching the label.
     */
    @JvmField
    val alertsLabel: @Composable RowScope.() -> Unit = {
        Icon(painter = painterResource(R.drawable.ic_notification), contentDescription = null, modifier = Modifier.padding(end = 6.dp))
        Text(stringResource(R.string.alerts_title), style = MaterialTheme.typography.bodyMedium)
    }
    /**
     * Unlike search and clearSearch, this has no RowScope receiver, so it fits slots that take a
     * plain composable lambda.
     */
    @JvmField
    val searchStationCity: @Composable () -> Unit = {
        Text(stringResource(R.string.search_station_city))
    }
    @JvmField
    val search: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.search))
    }
    @JvmField
    val clearSearch: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.clear_search))
    }
    @JvmField
    val returnToPlayer: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.return_to_player))
    }
    @JvmField
    val officialWebsite: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.official_website))
    }
    @JvmField
    val pictureInPicture: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.picture_in_picture))
    }
    /**
     * The tint is fixed to white rather than taken from the theme. Since no text accompanies the
     * icon, its content description is the only label accessibility services can read.
     */
    @JvmField
    val exitFullscreenIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(R.drawable.ic_fullscreen_exit), contentDescription = stringResource(R.string.exit_fullscreen), tint = Color.White)
    }
    @JvmField
    val fullscreenIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(R.drawable.ic_fullscreen), contentDescription = stringResource(R.string.fullscreen), tint = Color.White)
    }
}
