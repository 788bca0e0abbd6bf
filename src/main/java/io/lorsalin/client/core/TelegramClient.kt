package io.lorsalin.client.core

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonTypeRef
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import io.lorsalin.types.Update

/**
 * The HTTP client of the Telegram Bot API.
 *
 * @param serverUrl The Bot API server that every call goes to
 * @param engine The HTTP engine; the default one sets no request timeout, so a long poll is not cut
 */
public class TelegramClient(
    private val serverUrl: String = "https://api.telegram.org",
    engine: HttpClientEngine = CIO.create { requestTimeout = 0 },
) {
    private val httpClient = HttpClient(engine)

    /**
     * Reads and writes the Bot API's JSON: snake_case names, nulls left out, unknown fields ignored.
     */
    @PublishedApi
    internal val mapper: ObjectMapper = jacksonObjectMapper()
        .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
        .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    /**
     * Asks for the updates from [offset] on, waiting up to [timeoutSeconds] for one to arrive.
     * A non-null [serverUrl] is asked instead of the client's own.
     */
    public suspend fun getUpdates(
        offset: Int,
        limit: Int?,
        timeoutSeconds: Int?,
        allowedUpdates: List<String>,
        token: String,
        serverUrl: String?,
    ): List<Update> = request(
        token,
        "getUpdates",
        mapOf("offset" to offset, "limit" to limit, "timeout" to timeoutSeconds, "allowed_updates" to allowedUpdates),
        serverUrl,
    )

    /**
     * Calls the Bot API [method] with [parameters] (Bot API names, null values left out) and returns
     * its result as [T]. A non-null [serverUrl] is asked instead of the client's own. An answer with
     * "ok": false throws with its description.
     */
    public suspend inline fun <reified T> request(
        token: String,
        method: String,
        parameters: Map<String, Any?>,
        serverUrl: String? = null,
    ): T = mapper.convertValue(call(token, method, parameters, serverUrl), jacksonTypeRef<T>())

    @PublishedApi
    internal suspend fun call(token: String, method: String, parameters: Map<String, Any?>, serverUrl: String?): JsonNode {
        val body = mapper.writeValueAsString(parameters.filterValues { it != null })
        val response = httpClient.post("${serverUrl ?: this.serverUrl}/bot$token/$method") {
            setBody(TextContent(body, ContentType.Application.Json))
        }
        val answer = mapper.readTree(response.bodyAsText())
        check(answer["ok"]?.asBoolean() == true) { "$method failed: ${answer["description"]?.asText()}" }
        return answer["result"]
    }

    /**
     * Closes the HTTP client and its engine.
     */
    public fun closeEngine() {
        httpClient.close()
        httpClient.engine.close()
    }
}
