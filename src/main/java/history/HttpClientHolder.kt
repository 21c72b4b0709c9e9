/*
 * Holds one ServerApi, created when the object is first accessed and shared by every getClient
 * caller.
 */
package history

import app.server.ServerApi

/**
 * HttpClient
 */
object HttpClientHolder {
    private val client = ServerApi()

    fun getClient(): ServerApi {
        return client
    }
}
