package com.vallerex.enums

/**
 * Card kinds besides the ID card that the readers look for once the app enables them.
 */
enum class EnableCardScanType {
    CARD_BANK,
    CARD_SB,
    CARD_LCT,
    CARD_CMCC_SIM,
    CARD_M1
}
