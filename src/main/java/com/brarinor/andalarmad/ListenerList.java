/*
 * Keeps listeners in insertion order, duplicates allowed, and calls a supplied handler on each
 * one. Firing walks a copy, so a handler may add or remove listeners without disturbing the
 * current pass.
 */
package com.brarinor.andalarmad;

import java.util.ArrayList;
import java.util.List;

class ListenerList<L> {
    public interface FireHandler<L> {
        void fireEvent(L listener);
    }

    private List<L> listenerList = new ArrayList<L>();

    public void add(L listener) {
        listenerList.add(listener);
    }
    
    public void fireEvent( FireHandler<L> fireHandler ) {
        // Clone list to protect from concurrent exceptions
        List<L> listeners = new ArrayList<L>(listenerList);
        
        for (L listener : listeners) {
            fireHandler.fireEvent(listener);
        }
    }

    public void remove(L listener) {
        // Removes only the first equal occurrence.
        listenerList.remove(listener);
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect later firings.
     */
    public List<L> getListenerList() {
        return listenerList;
    }
}
