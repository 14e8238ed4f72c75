package net.dalmevia.android.libs.listeners;

// ============================================================================
//
/**
 * CallbackT is a very simple and lightweight callback mechanism with typed results
 *
 * @param <T> the type of the object that is going to be delivered to the listener
 */
public interface CallbackT<T> {

    // Callback
    //
    /**
     * Called when a result is delivered to the listener.
     * T will probably be something like "float" or "int" or "string" or even "Object" if nothing better is
     * available.
     *
     * @param result the delivered result
     */
    void onDelivered(T result);


} // class CallbackT

// ============================================================================
//
