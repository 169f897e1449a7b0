import org.dralavio.crypto.Simulator
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.io.path.createTempDirectory
import kotlin.test.*

class JobsTest {
    /** Starts the exchange stand-in on a free port and points the client at it. */
    private fun startStandIn(trades: String = "100 1", secretKey: String = "YOUR_SECRET_KEY") {
        val folder = createTempDirectory().toFile()
        File(folder, "trades").writeText(trades)
        File(folder, "settings").writeText(
            "port=0\ntrades=$folder/trades\npause=100\napiKey=YOUR_API_KEY\nsecretKey=$secretKey\n" +
                    "balances=BTC:0.5:0,USDT:2500:100"
        )
        // port=0 lets the server pick a free port, and port() returns the port actually bound.
        val port = startBinanceStandIn("$folder/settings").port()
        System.setProperty("binance.stream", "ws://localhost:$port")
        System.setProperty("binance.api", "http://localhost:$port")
    }

    private fun printed(job: () -> Unit): String {
        val console = System.out
        val buffer = ByteArrayOutputStream()
        System.setOut(PrintStream(buffer, true))
        // The finally block restores the console even when the job throws, so later output still
        // reaches the real console.
        try { job() } finally { System.setOut(console) }
        return buffer.toString()
    }

    @Test
    fun `simulator waits to buy, skips a small dip, buys a larger one and sells the rise`() {
        startStandIn("100 0.1\n99.9 0.1\n99.8 0.1\n100.0 0.1")
        val simulator = Simulator()
        simulator.listen()
        simulator.run()
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s. The threshold 10.4 lies between the buy fee alone (70 × 0.00075 ×
        // 99.8 ≈ 5.24) and both fees together (≈ 10.49), so the wait ends only once the sale's fee
        // is counted.
        while (simulator.fees.value < 10.4 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // These assertions imply 70 units bought at 99.8 and sold at 100.0, with each leg charged
        // 0.075 % of its value.
        assertEquals(70 * (100 - 99.8), simulator.gains.value, 1e-9)
        assertEquals(70 * 0.00075 * (99.8 + 100), simulator.fees.value, 1e-9)
        assertTrue(simulator.purchased.value.isNaN())
    }

    @Test
    fun `test prints the first trade of the stream`() {
        startStandIn("100.5 0.25\n101 1")
        val output = printed { test() }
        assertContains(output, "price=100.5, quantity=0.25, exchangeVendor=BINANCE)BINANCE")
        assertFalse("101" in output)
    }

    @Test
    fun `account example prints each balance`() {
        startStandIn()
        assertEquals(
            "Balance(asset=BTC, free=0.5, locked=0)\nBalance(asset=USDT, free=2500, locked=100)\n",
            printed { httpAccountExample() }
        )
    }

    @Test
    fun `limit order example sends the order and prints the id that the exchange gave`() {
        startStandIn()
        val output = printed { httpLimitOrderExample() }
        assertContains(output, "symbol=BTCKRW, side=BUY, type=LIMIT, timeInForce=GTC, quantity=10000000, price=10.0")
        assertContains(output, "OrderPlaceResult(orderId=1)")
    }

    @Test
    fun `account example ends in the exchange's refusal when the secret differs`() {
        startStandIn(secretKey = "ANOTHER_SECRET")
        assertEquals("Signature for this request is not valid.", assertFails { httpAccountExample() }.message)
    }
}
