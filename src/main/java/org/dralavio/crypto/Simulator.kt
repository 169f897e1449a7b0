/*
 * Simulates buying and selling BTC against USDT from live Binance trades without placing orders.
 * Observable properties hold the prices, the open position, gains and fees. listen writes prices
 * from each trade, and run attaches listeners that react to those writes. A purchase is recorded
 * when low falls more than twice the fee below start, and a sale when high rises more than twice
 * the fee above the purchase price. Both reset every price to the trade price.
 */
package org.dralavio.crypto

import com.macrofocus.common.properties.PropertyEvent
import com.macrofocus.common.properties.PropertyListener
import com.macrofocus.common.properties.SimpleProperty
import com.njkim.reactivecrypto.core.ExchangeClientFactory
import com.njkim.reactivecrypto.core.common.model.ExchangeVendor
import com.njkim.reactivecrypto.core.common.model.currency.Currency
import com.njkim.reactivecrypto.core.common.model.currency.CurrencyPair

class Simulator {
    /**
     * Fee rate per trade is 0.00075 (0.075%), and twice this is the threshold for both buying and
     * selling.
     */
    val fee = 0.75 / 1000
    val start: SimpleProperty<Double> = SimpleProperty(Double.NaN)
    val last: SimpleProperty<Double> = SimpleProperty(Double.NaN)
    val low: SimpleProperty<Double> = SimpleProperty(Double.NaN)
    val high: SimpleProperty<Double> = SimpleProperty(Double.NaN)
    /**
     * Holds the price of the open position, or NaN when nothing is held. The low listener acts
     * only while it is NaN, and the high listener only while it is set.
     */
    val purchased: SimpleProperty<Double> = SimpleProperty(Double.NaN)
    val quantity: SimpleProperty<Double> = SimpleProperty(70.0)
    val gains: SimpleProperty<Double> = SimpleProperty(0.0)
    val fees: SimpleProperty<Double> = SimpleProperty(0.0)

    /**
     * Follows BTC/USDT trades and updates the last, low and high prices;
     * the first trade sets the start price.
     */
    fun listen() {
        val websocketClient = ExchangeClientFactory.publicWebsocket(ExchangeVendor.BINANCE)
        websocketClient.createTradeWebsocket(listOf(CurrencyPair(Currency.BTC, Currency.USDT)))
            .doOnNext {
                // A NaN start marks the first trade, which seeds all four prices with its price.
                if (start.value.isNaN()) {
                    start.value = it.price.toDouble()
                    last.value = start.value
                    low.value = start.value
                    high.value = start.value
                    println("Starting at ${start.value}")
                } else {
                    last.value = it.price.toDouble()
                    if (low.value > last.value) {
                        low.value = last.value
                    }
                    if (high.value < last.value) {
                        high.value = last.value
                    }
                }
            }.subscribe()
    }

    fun run() {
        last.addPropertyListener(object : PropertyListener<Double>() {
            override fun propertyChanged(event: PropertyEvent<out Double>) {
                if (event.newValue > start.value) {
                }
            }
        })
        high.addPropertyListener(object : PropertyListener<Double>() {
            override fun propertyChanged(event: PropertyEvent<out Double>) {
                if (!purchased.value.isNaN()) {
                    // High must exceed purchased by 0.15% before a sale is recorded.
                    val relativeChange = (high.value - purchased.value) / purchased.value
                    if (relativeChange > fee * 2) {
                        // Example: purchased 100, high 100.2 and quantity 70 give a relative
                        // change of 0.002, which exceeds 0.0015. Gains grow by 14, and fees by
                        // 100.2×70×0.00075 = 5.2605.
                        gains.value = gains.value + (event.newValue * quantity.value - purchased.value * quantity.value)
                        fees.value = fees.value + event.newValue * quantity.value * fee
                        println("Sold at ${event.newValue} (${relativeChange}): ${gains.value}, ${fees.value}")
                        println("Will purchase at ${event.newValue * (1 - fee * 2)}")
                        // If the reset write to low triggers the low listener, that listener still
                        // sees purchased set and does nothing, because purchased is cleared only
                        // after these writes.
                        start.value = event.newValue
                        last.value = start.value
                        low.value = start.value
                        high.value = start.value
                        purchased.value = Double.NaN
                    }
                }
            }
        })
        low.addPropertyListener(object : PropertyListener<Double>() {
            override fun propertyChanged(event: PropertyEvent<out Double>) {
                if (purchased.value.isNaN()) {
                    // Example: start 100 and low 99.8 give -0.002, which is below -0.0015. A
                    // purchase is recorded at 99.8 with a fee of 99.8×70×0.00075 = 5.2395.
                    val relativeChange = (low.value - start.value) / start.value
                    if (relativeChange < -fee * 2) {
                        fees.value = fees.value + event.newValue * quantity.value * fee
                        println("Purchased at ${event.newValue} (${relativeChange}): ${gains.value}, ${fees.value}")
                        println("Will sell at ${event.newValue * (1 + fee * 2)}")
                        start.value = event.newValue
                        last.value = start.value
                        low.value = start.value
                        high.value = start.value
                        // purchased is set last, so a high listener run by the reset writes above
                        // still finds no position and records no sale.
                        purchased.value = event.newValue
                    }
                }
            }
        })
    }
}
