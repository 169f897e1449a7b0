// Stand-in for the exchange client com.njkim.reactivecrypto, which no registry serves.
package com.njkim.reactivecrypto.core

import com.njkim.reactivecrypto.binance.BinanceHttpClient
import com.njkim.reactivecrypto.binance.BinanceWebsocketClient
import com.njkim.reactivecrypto.core.common.model.ExchangeVendor

/**
 * Any vendor gives a Binance client in this stub; the library gives each vendor its own.
 */
object ExchangeClientFactory {
    fun publicWebsocket(exchangeVendor: ExchangeVendor) = BinanceWebsocketClient()

    fun http(exchangeVendor: ExchangeVendor) = BinanceHttpClient()
}
