// Stand-in for the Binance exchange: its trade stream and signed account and order endpoints,
// set by a settings file such as stubs/binance.properties (see README).

import com.fasterxml.jackson.databind.ObjectMapper
import io.netty.handler.codec.http.QueryStringDecoder
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import reactor.netty.DisposableServer
import reactor.netty.http.server.HttpServer
import reactor.netty.http.server.HttpServerRequest
import reactor.netty.http.server.HttpServerResponse
import java.io.File
import java.time.Duration
import java.util.Properties
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

fun main(args: Array<String>) {
    val server = startBinanceStandIn(args[0])
    println("Binance stand-in on port ${server.port()}")
    server.onDispose().block()
}

fun startBinanceStandIn(settingsFile: String): DisposableServer {
    val settings = Properties()
    File(settingsFile).reader().use { settings.load(it) }
    fun setting(name: String) = settings.getProperty(name)
    val trades = File(setting("trades")).readLines().filter { it.isNotBlank() }
        .map { it.trim().split(Regex("\\s+")) }
    val balances = setting("balances").split(",").map { it.trim().split(":") }
        .map { (asset, free, locked) -> mapOf("asset" to asset, "free" to free, "locked" to locked) }
    val orderIds = AtomicLong()
    val json = ObjectMapper()

    /** Refuses an unknown key or a wrong signature, else answers; a String answer is a refusal. */
    fun signed(request: HttpServerRequest, response: HttpServerResponse, answer: (Map<String, String>) -> Any) =
        request.uri().substringAfter('?', "").let { query ->
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(setting("secretKey").toByteArray(), mac.algorithm))
            val signature = mac.doFinal(query.substringBefore("&signature=").toByteArray()).joinToString("") { "%02x".format(it) }
            val parameters = QueryStringDecoder(query, false).parameters().mapValues { it.value[0] }
            val body = when {
                request.requestHeaders()["X-MBX-APIKEY"] != setting("apiKey") -> "Invalid API-key."
                parameters["signature"] != signature -> "Signature for this request is not valid."
                else -> answer(parameters)
            }
            // Refusals here carry only msg, while Binance's error bodies also hold a numeric code.
            if (body is String) response.status(400).sendString(Mono.just(json.writeValueAsString(mapOf("msg" to body))))
            else response.sendString(Mono.just(json.writeValueAsString(body)))
        }

    return HttpServer.create().port(setting("port").toInt()).route { routes ->
        routes.get("/stream") { request, response ->
            val streams = QueryStringDecoder(request.uri()).parameters()["streams"].orEmpty().flatMap { it.split("/") }
            val events = Flux.fromIterable(trades.withIndex())
                .delayElements(Duration.ofMillis(setting("pause").toLong()))
                .concatMap { (id, trade) ->
                    Flux.fromIterable(streams).map {
                        val symbol = it.substringBefore("@").uppercase()
                        // Trade events here carry only these fields, while Binance's trade events
                        // also include the trade time and the maker flag.
                        val data = mapOf("e" to "trade", "E" to System.currentTimeMillis(), "s" to symbol, "t" to id, "p" to trade[0], "q" to trade[1])
                        json.writeValueAsString(mapOf("stream" to it, "data" to data))
                    }
                }
            response.sendWebsocket { _, outbound -> outbound.sendString(events.concatWith(Flux.never())) }
        }.get("/api/v3/account") { request, response ->
            signed(request, response) { mapOf("balances" to balances) }
        }.post("/api/v3/order") { request, response ->
            signed(request, response) { parameters ->
                val missing = listOf("symbol", "side", "type", "quantity", "price").find { parameters[it].isNullOrEmpty() }
                if (missing != null) "Mandatory parameter '$missing' was not sent."
                else (parameters - "timestamp" - "signature" + ("orderId" to orderIds.incrementAndGet()))
                    .also { println("Order accepted: $it") }
            }
        }
    }.bindNow()
}
