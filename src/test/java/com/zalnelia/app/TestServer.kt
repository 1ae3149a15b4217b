/*
 * Test helper that makes a MockWebServer a fixed router. Requests are matched by exact path, query
 * included, and unmatched ones get a 404 with an empty body.
 */
package com.zalnelia.app

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** Serves each body at its path; any other path answers 404. */
fun MockWebServer.serve(vararg routes: Pair<String, String>) {
    val bodies = routes.toMap()
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse =
            bodies[request.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
    }
}
