/*
 * Starts the trade feed, then the trading rules, and shows a window that keeps the process alive.
 */
package org.dralavio.crypto

import javax.swing.JFrame

fun main() {
    val simulator = Simulator()
    simulator.listen()
    simulator.run()

    JFrame().isVisible = true
}
