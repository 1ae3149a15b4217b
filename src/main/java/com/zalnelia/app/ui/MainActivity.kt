/*
 * Hosts the Compose UI: the activity logs a device summary, then renders a three-tab app whose
 * layout depends on the detected form factor. TV devices get a side navigation rail, and all other
 * devices get a bottom navigation bar inside a Scaffold. Both layouts share one content lambda
 * that switches on the selected tab index between catalog, repositories and diagnostics, passing
 * view-model state and callbacks into each screen. Clicking a plugin in the catalog stores it in
 * local state, which shows a details dialog until it is dismissed.
 */
package com.zalnelia.app.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalnelia.app.data.AppLogger
import com.zalnelia.app.data.CloudStreamPlugin
import com.zalnelia.app.data.DeviceFormFactor

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs each time onCreate runs, so any recreation of the activity appends another summary
        // line to the log.
        AppLogger.log("System", AppLogger.deviceSummary(this))

        setContent {
            ZalneLiaApp()
        }
    }
}

@Composable
fun ZalneLiaApp(viewModel: ZalneLiaViewModel = viewModel()) {
    val context = LocalContext.current
    // remember keeps the detection result across recompositions, so the layout choice is not
    // recomputed while this composable stays in the composition.
    val formFactor = remember { AppLogger.detectDeviceFormFactor(context) }
    
    // collectAsState turns both flows into Compose state, so each new emission recomposes this
    // screen.
    val uiState by viewModel.uiState.collectAsState()
    val logs by AppLogger.logs.collectAsState()
    
    // Index 0 is the catalog, 1 the repositories and 2 the diagnostics. Plain remember is not
    // saved across activity recreation, so the index resets to 0.
    var selectedTab by remember { mutableIntStateOf(0) }
    // A non-null value shows the details dialog below, and null hides it.
    var selectedPlugin by remember { mutableStateOf<CloudStreamPlugin?>(null) }

    // Takes a Modifier so each layout branch supplies its own sizing, weight inside the Row or
    // Scaffold padding, while the tab content is defined only once.
    val mainContent = @Composable { modifier: Modifier ->
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            // Any index outside 0..2 renders an empty Box, because the when has no else branch.
            when (selectedTab) {
                // filteredPlugins() is called during composition rather than read from uiState, so
                // it runs again on every recomposition of this lambda.
                0 -> CatalogScreen(
                    plugins = viewModel.filteredPlugins(),
                    query = uiState.searchQuery,
                    selectedCategory = uiState.selectedCategory,
                    onQueryChange = viewModel::updateSearchQuery,
                    onCategorySelect = viewModel::selectCategory,
                    onPluginClick = { selectedPlugin = it },
                    isLoading = uiState.isRefreshing
                )
                1 -> RepositoriesScreen(
                    repos = uiState.loadedRepos,
                    isRefreshing = uiState.isRefreshing,
                    onRefresh = viewModel::refreshAllRepos,
                    onToggleEnable = viewModel::toggleRepository,
                    onRemove = viewModel::removeRepository,
                    onAdd = viewModel::addRepository
                )
                // The summary is rebuilt on each recomposition of this branch, unlike the
                // remembered form factor.
                2 -> DiagnosticsScreen(
                    deviceSummary = AppLogger.deviceSummary(context),
                    logs = logs
                )
            }
        }
    }

    // Only TV gets the rail, and every other form factor value takes the Scaffold branch.
    if (formFactor == DeviceFormFactor.TV) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.Top
            ) {
                NavigationRail {
                    NavigationRailItems(
                        currentTab = selectedTab,
                        onTabSelect = { selectedTab = it }
                    )
                }
                // weight(1f) is available because this call sits inside RowScope; it gives the
                // content all the width left beside the rail.
                mainContent(Modifier
                    .weight(1f)
                    .fillMaxHeight())
            }
        }
    } else {
        // The Scaffold's innerPadding is applied to the content so it stays clear of the bottom
        // bar.
        Scaffold(
            bottomBar = {
                NavigationBar {
                    NavigationBarItems(
                        currentTab = selectedTab,
                        onTabSelect = { selectedTab = it }
                    )
                }
            }
        ) { innerPadding ->
            mainContent(Modifier
                .padding(innerPadding)
                .fillMaxSize())
        }
    }

    // The dialog is composed outside both layout branches, so it appears the same way on TV and on
    // other devices.
    if (selectedPlugin != null) {
        // The null check above guarantees the !!, and the local val gives the dialog lambdas a
        // non-null reference.
        val plugin = selectedPlugin!!
        // Both dismissal and Close set selectedPlugin to null, which removes the dialog. The title
        // falls back to internalName when name is blank, so a name of " " shows internalName.
        AlertDialog(
            onDismissRequest = { selectedPlugin = null },
            confirmButton = {
                TextButton(onClick = { selectedPlugin = null }) { Text("Close") }
            },
            title = { Text(plugin.name.ifBlank { plugin.internalName }) },
            text = {
                Text(
                    "Version: ${plugin.version}\n" +
                    "Language: ${plugin.language}\n" +
                    "Types: ${plugin.tvTypes.joinToString(", ")}\n" +
                    "Package URL:\n${plugin.url}"
                )
            }
        )
    }
}

/**
 * Shows the device summary above the log lines, with a Copy button that puts both on the clipboard
 * as one text.
 */
@Composable
fun DiagnosticsScreen(deviceSummary: String, logs: List<String>) {
    val clipboardManager = LocalClipboardManager.current
    
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Diagnostics & Logs",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            OutlinedButton(
                onClick = {
                    val allText = buildString {
                        // The copied text is the summary, a --- separator, then each log line
                        // followed by a newline; for example, logs a and b give
                        // "summary\n---\na\nb\n".
                        append(deviceSummary).append("\n")
                        append("---").append("\n")
                        logs.forEach { append(it).append("\n") }
                    }
                    clipboardManager.setText(AnnotatedString(allText))
                }
            ) {
                Text("Copy")
            }
        }

        Spacer(Modifier.height(8.dp))
        Text(
            deviceSummary,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.primary
        )
        
        Spacer(Modifier.height(10.dp))
        
        // fillMaxSize here takes the height left below the header, so the LazyColumn scrolls
        // inside the card instead of growing the Column.
        Card(
            modifier = Modifier.fillMaxSize()
        ) {
            LazyColumn(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Lines are composed lazily, only as they scroll into view.
                items(logs) { line ->
                    Text(
                        text = line
                    )
                }
            }
        }
    }
}
