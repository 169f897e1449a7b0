// Stand-in for the exchange client com.njkim.reactivecrypto, which no registry serves.
package com.njkim.reactivecrypto.core.common.model.order

enum class TradeSideType { BUY, SELL }
