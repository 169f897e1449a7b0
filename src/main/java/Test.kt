/*
 * Sample entry points that use the reactive exchange client library against Binance. main runs
 * only the account-balance example; the others read one trade, place a limit order, or stream
 * trades. Each HTTP example gets a client from the factory, opens the private API with a key and
 * secret, then blocks on the reactive result.
 */
import com.njkim.reactivecrypto.binance.BinanceWebsocketClient
import com.njkim.reactivecrypto.core.ExchangeClientFactory
import com.njkim.reactivecrypto.core.common.model.ExchangeVendor
import com.njkim.reactivecrypto.core.common.model.currency.Currency
import com.njkim.reactivecrypto.core.common.model.currency.CurrencyPair
import com.njkim.reactivecrypto.core.common.model.order.TradeSideType
import java.math.BigDecimal
import java.time.Duration
import javax.swing.JFrame

fun main() {
    httpAccountExample()
}

fun test() {
    val targetCurrencyPair = CurrencyPair.parse("BTC", "USDT")

    // Waits up to ten seconds for the first trade; a timeout makes blockFirst throw, and an empty
    // stream gives null, which the !! turns into an exception.
    val data = BinanceWebsocketClient().createTradeWebsocket(listOf(targetCurrencyPair)).blockFirst(Duration.ofSeconds(10))!!
    print(data)
    print(data.exchangeVendor.toString())
}

fun httpAccountExample() {
    val account = ExchangeClientFactory.http(ExchangeVendor.BINANCE)
            .privateApi(
                    apiKey = "YOUR_API_KEY",
                    secretKey = "YOUR_SECRET_KEY"
            ).account()
    // collectList gathers every balance into one list, and block waits for it before each entry is
    // printed.
    account.balance()
            .collectList()
            .block()
            .forEach(::println)
}

fun httpLimitOrderExample() {
    val order = ExchangeClientFactory.http(ExchangeVendor.BINANCE)
            .privateApi(
                    apiKey = "YOUR_API_KEY",
                    secretKey = "YOUR_SECRET_KEY"
            ).order()
    val orderPlaceResult = order.limitOrder(
            currencyPair = CurrencyPair(Currency.BTC, Currency.KRW),
            tradeSideType = TradeSideType.BUY,
            quantity = BigDecimal.valueOf(10000000.0),
            price = BigDecimal.valueOf(10.0)
    ).block()
    println(orderPlaceResult)
}

fun websocketTickDataExample() {
    val websocketClient = ExchangeClientFactory.publicWebsocket(ExchangeVendor.BINANCE)
    websocketClient.createTradeWebsocket(listOf(CurrencyPair(Currency.BTC, Currency.USDT)))
            .doOnNext {
                println("new tick data $it")
            }.subscribe()
    // Keeps the application alive while ticks arrive
    JFrame().isVisible = true
}
