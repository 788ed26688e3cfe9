package app.card.core

/**
 * The readers' shared state: while the reader firmware is being upgraded, no reader polls for cards.
 */
object ReaderState {
    @Volatile
    var isUpgrading = false
}
