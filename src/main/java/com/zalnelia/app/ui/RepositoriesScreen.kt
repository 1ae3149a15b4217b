/*
 * Shows the saved repositories together with a form to add one. The list, the refresh state and
 * every change come from or go to the caller, while the two form fields are local state. Each card
 * is tagged with its repository id and ends in a status line that reports disabled, an error, or
 * the loaded name, description and plugin count.
 */
package com.zalnelia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.zalnelia.app.data.LoadedRepo

@Composable
fun RepositoriesScreen(
    repos: List<LoadedRepo>,
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    onToggleEnable: (String) -> Unit,
    onRemove: (String) -> Unit,
    onAdd: (String, String) -> Unit
) {
    // rememberSaveable keeps a half-typed title and URL across configuration changes such as
    // rotation.
    var title by rememberSaveable { mutableStateOf("") }
    var url by rememberSaveable { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Repositories", style = MaterialTheme.typography.headlineSmall)
            // The button is disabled while isRefreshing is true, so it cannot be tapped again
            // until the caller reports the refresh has ended.
            Button(onClick = onRefresh, enabled = !isRefreshing) {
                Text(if (isRefreshing) "Refreshing…" else "Refresh")
            }
        }
        OutlinedTextField(
            value = title,
            onValueChange = { title = it },
            label = { Text("Title") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = url,
            onValueChange = { url = it },
            label = { Text("Repository URL") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // onAdd always receives the raw field values, even blank ones. The fields clear only when
        // the URL is non-blank, so after a blank-URL attempt, which ZalneLiaAppTest shows saves
        // nothing, the typed title stays for the user to finish.
        Button(onClick = {
            onAdd(title, url)
            if (url.isNotBlank()) {
                title = ""
                url = ""
            }
        }) {
            Text("Add")
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(repos) { repo ->
                val config = repo.config
                // Tagging with config.id lets tests reach one card's switch or Remove button when
                // several cards show the same labels.
                Card(modifier = Modifier.fillMaxWidth().testTag(config.id)) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(config.title, style = MaterialTheme.typography.titleMedium)
                                Text(config.url, style = MaterialTheme.typography.bodySmall)
                            }
                            // The switch only reports the id; its checked state changes when the
                            // caller passes back an updated config.
                            Switch(checked = config.isEnabled, onCheckedChange = { onToggleEnable(config.id) })
                        }
                        // Order matters: a disabled repository shows Disabled even if it also has
                        // an error. Null metadata gives an empty name and description, leaving
                        // only the separators before the plugin count.
                        Text(
                            when {
                                !config.isEnabled -> "Disabled"
                                repo.error != null -> "Error: ${repo.error}"
                                else -> "${repo.metadata?.name.orEmpty()} · ${repo.metadata?.description.orEmpty()} · " +
                                    "${repo.plugins.size} plugins"
                            },
                            style = MaterialTheme.typography.bodySmall
                        )
                        TextButton(onClick = { onRemove(config.id) }) { Text("Remove") }
                    }
                }
            }
        }
    }
}
