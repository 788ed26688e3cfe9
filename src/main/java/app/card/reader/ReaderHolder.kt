package app.card.reader

import android.content.Context
import java.lang.ref.WeakReference

/**
 * The reader the app is using now, as ReadCardOutMethod made it, and the application context.
 */
object ReaderHolder {
    @JvmField
    @Volatile
    var reader: CardReader? = null

    var contextWeakReference: WeakReference<Context> = WeakReference(null)
}
