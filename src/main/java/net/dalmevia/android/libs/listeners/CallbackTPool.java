/*
 * Keeps an ordered list of typed callbacks and delivers one result to each of them in registration
 * order. add ignores a callback already in the list, remove drops it if present, and fireAll walks
 * a copy of the list, so callbacks may register or unregister while a result is being delivered.
 */
package net.dalmevia.android.libs.listeners;

import java.util.ArrayList;
import java.util.List;

// ============================================================================
//
/**
 *
 * @param <T> the type of the object that is going to be delivered to the listener(s)
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class CallbackTPool<T> {


    // ========================================================================
    //
    // Members
    //
    // ========================================================================
    //
    List<CallbackT<T>> mPool = new ArrayList<>();




    // ========================================================================
    //
    // Pool manipulation methods
    //
    // ========================================================================
    //
    public List<CallbackT<T>> getStack() {return mPool;}


    public void add (CallbackT<T> callback) {
        // indexOf compares with equals, so registering the same callback twice leaves a single
        // entry, and it is called once per fireAll.
        if (mPool.indexOf(callback) < 0) mPool.add(callback);
    }


    public void remove (CallbackT<T> callback) {
        int index = mPool.indexOf(callback);
        // Removing by index takes out only the single matching entry; an unknown callback is
        // ignored.
        if (index >= 0) mPool.remove(index);
    }


    public boolean isEmpty () {
        return mPool.isEmpty();
    }


    public void fireAll (T result) {
        // The copy lets a callback call add or remove during delivery without disturbing this
        // loop; such changes apply from the next fireAll.
        List<CallbackT<T>> snapshot = new ArrayList<>(mPool);
        int count = snapshot.size();
        for (int i = 0; i < count ; i++) {
            CallbackT<T> callbackT = snapshot.get(i);
            callbackT.onDelivered(result);
        }
    }



} // class CallbackTPool

// ============================================================================
//
