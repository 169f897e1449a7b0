// Stand-in for the exchange client com.njkim.reactivecrypto, which no registry serves.
package com.njkim.reactivecrypto.core.common.model.currency

enum class Currency { BTC, USDT, KRW }

data class CurrencyPair(val baseCurrency: Currency, val quoteCurrency: Currency) {
    companion object {
        fun parse(baseCurrency: String, quoteCurrency: String) =
            CurrencyPair(Currency.valueOf(baseCurrency), Currency.valueOf(quoteCurrency))
    }
}
