// Stand-in for the exchange client com.njkim.reactivecrypto, which no registry serves.
package com.njkim.reactivecrypto.binance

import com.fasterxml.jackson.databind.JsonNode
import com.njkim.reactivecrypto.core.common.model.currency.CurrencyPair
import com.njkim.reactivecrypto.core.common.model.order.TradeSideType
import io.netty.handler.codec.http.HttpMethod
import reactor.core.publisher.Mono
import reactor.netty.http.client.HttpClient
import java.math.BigDecimal
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

data class Balance(val asset: String, val free: BigDecimal, val locked: BigDecimal)

data class OrderPlaceResult(val orderId: String)

class BinanceHttpClient {
    fun privateApi(apiKey: String, secretKey: String) = BinancePrivateApi(apiKey, secretKey)
}

/** Binance's signed REST API, at the address in the property binance.api. */
class BinancePrivateApi(private val apiKey: String, private val secretKey: String) {
    fun account() = this

    fun order() = this

    fun balance() = send(HttpMethod.GET, "/api/v3/account", "").flatMapIterable { it["balances"] }
        .map { Balance(it["asset"].asText(), BigDecimal(it["free"].asText()), BigDecimal(it["locked"].asText())) }

    fun limitOrder(currencyPair: CurrencyPair, tradeSideType: TradeSideType, quantity: BigDecimal, price: BigDecimal) =
        send(
            HttpMethod.POST, "/api/v3/order", "symbol=${currencyPair.baseCurrency}${currencyPair.quoteCurrency}" +
                    "&side=$tradeSideType&type=LIMIT&timeInForce=GTC&quantity=${quantity.toPlainString()}" +
                    "&price=${price.toPlainString()}&"
        ).map { OrderPlaceResult(it["orderId"].asText()) }

    /** Signs with HMAC-SHA256; an error status fails with the exchange's message. */
    private fun send(method: HttpMethod, path: String, parameters: String): Mono<JsonNode> {
        val query = "${parameters}timestamp=${System.currentTimeMillis()}"
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secretKey.toByteArray(), "HmacSHA256"))
        val signature = mac.doFinal(query.toByteArray()).joinToString("") { "%02x".format(it) }
        return HttpClient.create().headers { it.add("X-MBX-APIKEY", apiKey) }.request(method)
            .uri("${System.getProperty("binance.api", "https://api.binance.com")}$path?$query&signature=$signature")
            .responseSingle { response, body ->
                body.asString().map { objectMapper.readTree(it) }.flatMap {
                    if (response.status().code() < 400) Mono.just(it)
                    else Mono.error(IllegalStateException(it["msg"].asText()))
                }
            }
    }
}
