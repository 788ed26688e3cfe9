package app.card.reader

/**
 * The reader the app is using now, as ReadCardOutMethod made it.
 */
object ReaderHolder {
    @JvmField
    @Volatile
    var reader: CardReader? = null
}
