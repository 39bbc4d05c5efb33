/*
 * The result of one stats POST: the server's answer, or the exception that stopped the request.
 */
package app.stats.network

interface StatsCallback {
    fun onResponse(response: StatsHttpResponse?)
    fun onFailure(e: Exception?)
}

class StatsHttpResponse(
    val code: Int,
    val message: String?,
    val body: String
)
