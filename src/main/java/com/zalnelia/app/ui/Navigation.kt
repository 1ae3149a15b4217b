/*
 * Supplies the same three tab items for a bottom bar, as a RowScope extension, and for a side
 * rail. Each item is selected when its index equals currentTab and reports that index on click.
 */
package com.zalnelia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The three tabs, in the order of their indices in ZalneLiaApp. */
private val tabLabels = listOf("Catalog", "Repositories", "Diagnostics")

@Composable
fun RowScope.NavigationBarItems(currentTab: Int, onTabSelect: (Int) -> Unit) {
    // The index is the tab number sent to onTabSelect. The icon is only the label's first letter:
    // C, R or D.
    tabLabels.forEachIndexed { index, label ->
        NavigationBarItem(
            selected = currentTab == index,
            onClick = { onTabSelect(index) },
            icon = { Text(label.take(1)) },
            label = { Text(label) }
        )
    }
}

@Composable
fun NavigationRailItems(currentTab: Int, onTabSelect: (Int) -> Unit) {
    tabLabels.forEachIndexed { index, label ->
        NavigationRailItem(
            selected = currentTab == index,
            onClick = { onTabSelect(index) },
            icon = { Text(label.take(1)) },
            label = { Text(label) }
        )
    }
}
