// Stand-in for the exchange client com.njkim.reactivecrypto, which no registry serves.
package com.njkim.reactivecrypto.binance

import com.fasterxml.jackson.databind.ObjectMapper
import com.njkim.reactivecrypto.core.common.model.ExchangeVendor
import com.njkim.reactivecrypto.core.common.model.currency.CurrencyPair
import reactor.core.publisher.Flux
import reactor.netty.http.client.HttpClient
import java.math.BigDecimal

internal val objectMapper = ObjectMapper()

data class TickData(val currencyPair: CurrencyPair, val price: BigDecimal, val quantity: BigDecimal, val exchangeVendor: ExchangeVendor)

class BinanceWebsocketClient {
    /** One websocket to the pairs' trade streams, at the address in the property binance.stream. */
    fun createTradeWebsocket(currencyPairs: List<CurrencyPair>): Flux<TickData> {
        val pairs = currencyPairs.associateBy { "${it.baseCurrency}${it.quoteCurrency}" }
        val streams = pairs.keys.joinToString("/") { "${it.lowercase()}@trade" }
        val address = System.getProperty("binance.stream", "wss://stream.binance.com:9443")
        return HttpClient.create().websocket().uri("$address/stream?streams=$streams")
            .handle { inbound, _ -> inbound.receive().asString() }
            .map {
                val trade = objectMapper.readTree(it)["data"]
                TickData(
                    pairs.getValue(trade["s"].asText()), BigDecimal(trade["p"].asText()),
                    BigDecimal(trade["q"].asText()), ExchangeVendor.BINANCE
                )
            }
    }
}
