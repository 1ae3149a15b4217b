/*
 * Downloads a repository index over HTTP and turns it into a LoadedRepo. fetchRepo first rewrites
 * the saved URL with normalizeRepoUrl, then reads it through getString. A JSON array is taken as
 * the plugin list itself, while an object is read as repo metadata whose pluginLists URLs are each
 * fetched and merged. Exceptions raised during a fetch end as a LoadedRepo carrying an error
 * message instead of propagating.
 */
package com.zalnelia.app.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

class RepoFetcher {
    /**
     * One shared client is used for the main index and all of its plugin lists.
     * retryOnConnectionFailure lets OkHttp retry a dropped connection before getString sees an
     * error.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Parsing is tolerant: unknown fields are skipped and lenient syntax is accepted.
     * coerceInputValues replaces a null or unknown enum value with the property's default where
     * one exists.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * Normalize any GitHub repo URL to a repo.json raw URL.
     * - https://github.com/user/repo          -> raw/user/repo/builds/repo.json
     * - https://raw.githubusercontent...json  -> kept as-is
     * - Any other URL ending in .json          -> kept as-is
     */
    fun normalizeRepoUrl(input: String): String {
        val url = input.trim()
        if (url.contains("raw.githubusercontent.com") || url.endsWith(".json")) return url
        if (url.startsWith("https://github.com/")) {
            val path = url.removePrefix("https://github.com/").trimEnd('/')
            return "https://raw.githubusercontent.com/$path/builds/repo.json"
        }
        // Any other input is fetched as given after trimming.
        return url
    }

    /**
     * Runs on the IO dispatcher because getString makes a blocking execute call.
     */
    suspend fun fetchRepo(config: SavedRepoConfig): LoadedRepo = withContext(Dispatchers.IO) {
        val url = normalizeRepoUrl(config.url)
        AppLogger.log("RepoFetcher", "Fetching ${config.title}: $url")
        try {
            // getString throws on a non-2xx status, so null here means only that a successful
            // response had no body.
            val body = getString(url) ?: run {
                AppLogger.log("RepoFetcher", "ERROR ${config.title}: Empty response")
                return@withContext LoadedRepo(config, error = "Empty response from $url")
            }

            // Try list format first ([ {...}, ... ])
            if (body.trimStart().startsWith("[")) {
                val plugins = json.decodeFromString(ListSerializer(CloudStreamPlugin.serializer()), body)
                AppLogger.log("RepoFetcher", "OK ${config.title}: ${plugins.size} plugins (direct list)")
                return@withContext LoadedRepo(
                    config,
                    metadata = CloudStreamRepo(name = config.title),
                    plugins = plugins
                )
            }

            // Object format: CloudStream repo.json
            val repoMeta = json.decodeFromString(CloudStreamRepo.serializer(), body)

            val allPlugins = mutableListOf<CloudStreamPlugin>()
            for (listUrl in repoMeta.pluginLists) {
                // Each list is guarded on its own. A failing download or decode is logged and
                // skipped while the other lists still load, and a blank body adds nothing.
                runCatching {
                    val pluginsBody = getString(listUrl)
                    if (!pluginsBody.isNullOrBlank()) {
                        val plugins = json.decodeFromString(ListSerializer(CloudStreamPlugin.serializer()), pluginsBody)
                        allPlugins.addAll(plugins)
                    }
                }.onFailure { e ->
                    AppLogger.log("RepoFetcher", "WARN ${config.title} list failed ($listUrl): ${e.message}")
                }
            }

            AppLogger.log("RepoFetcher", "OK ${config.title}: ${allPlugins.size} plugins loaded")
            LoadedRepo(config, metadata = repoMeta, plugins = allPlugins)
        } catch (e: Exception) {
            // Catches an HTTP error or decode failure of the main index. The exception class name
            // is used when there is no message.
            val msg = e.message ?: e.javaClass.simpleName
            AppLogger.log("RepoFetcher", "FAIL ${config.title}: $msg")
            LoadedRepo(config, error = msg)
        }
    }

    private fun getString(url: String): String? {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "ZalneLia-Android/1.0")
            .build()
        // use closes the response on every path, including the throw for a non-success status.
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}: ${response.message}")
            response.body?.string()
        }
    }
}
