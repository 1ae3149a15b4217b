/*
 * Draws the plugin catalog as a stateless screen: a search field, a row of category chips and a
 * list of plugin cards. All values arrive as parameters, and every edit or tap goes back out
 * through the callbacks. The caller owns the query and the selected category and passes the
 * plugins to show, because nothing here filters them.
 */
package com.zalnelia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalnelia.app.data.CloudStreamPlugin

@Composable
fun CatalogScreen(
    plugins: List<CloudStreamPlugin>,
    query: String,
    selectedCategory: String,
    onQueryChange: (String) -> Unit,
    onCategorySelect: (String) -> Unit,
    onPluginClick: (CloudStreamPlugin) -> Unit,
    isLoading: Boolean
) {
    // Categories are built from the plugins passed in, so the chip row shrinks when that list is
    // narrowed. "All" always comes first and the rest are deduplicated and sorted; for example,
    // types Movie, Anime, Movie give All, Anime, Movie.
    val categories = listOf("All") + plugins.flatMap { it.tvTypes }.distinct().sorted()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            label = { Text("Search plugins") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(categories) { category ->
                FilterChip(
                    selected = category == selectedCategory,
                    onClick = { onCategorySelect(category) },
                    label = { Text(category) }
                )
            }
        }
        if (isLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // The empty message waits until loading ends, so a fetch in progress shows only the
        // progress bar.
        if (plugins.isEmpty() && !isLoading) {
            Text("No plugins found", style = MaterialTheme.typography.bodyMedium)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(plugins) { plugin ->
                Card(onClick = { onPluginClick(plugin) }, modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        // A blank name falls back to internalName, which can also be blank because
                        // both default to an empty string.
                        Text(plugin.name.ifBlank { plugin.internalName }, style = MaterialTheme.typography.titleMedium)
                        Text(plugin.description, style = MaterialTheme.typography.bodySmall)
                        Text("${plugin.language} · v${plugin.version}", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}
