/*
 * Keeps a set of listeners behind a read/write lock and calls the abstract notifyListener for each
 * one, while holding the read lock. Because it is a HashSet, a duplicate add is ignored and the
 * notification order is unspecified. Once setFinishFlag has been called, notifyListeners does
 * nothing.
 */
package com.lanvitor.rtc.internal.base;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class ListenerManager<T> {

    private ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    private HashSet<T> mListeners = new HashSet<T>();

    private volatile boolean mFinishFlag = false;

    public void addListener(T listener) {

        if (listener == null) {

            return;
        }

        mLock.writeLock().lock();

        mListeners.add(listener);

        mLock.writeLock().unlock();
    }

    public boolean containsListener(T listener) {

        if (listener == null) {

            return false;
        }

        // Takes the exclusive write lock even though it only reads.
        mLock.writeLock().lock();

        boolean contains = mListeners.contains(listener);

        mLock.writeLock().unlock();

        return contains;
    }

    public boolean isEmpty() {

        boolean empty;

        mLock.readLock().lock();

        empty = mListeners.isEmpty();

        mLock.readLock().unlock();

        return empty;
    }

    public void notifyListeners(Object extra) {

        if (mFinishFlag) {

            return;
        }

        // A listener that adds or removes listeners from inside notifyListener on the same thread
        // would block, because a read lock cannot be upgraded to a write lock.
        mLock.readLock().lock();

        T listener;
        Iterator<T> iterator = mListeners.iterator();
        try {
            while (iterator.hasNext()) {

                listener = iterator.next();

                notifyListener(listener, extra);
            }
        } finally {
            mLock.readLock().unlock();
        }
    }

    public abstract void notifyListener(T listener, Object extra);

    public void removeAllListeners() {

        mLock.writeLock().lock();

        mListeners.clear();

        mLock.writeLock().unlock();
    }

    public void removeListener(T listener) {

        if (listener == null) {

            return;
        }

        mLock.writeLock().lock();

        if (!mListeners.isEmpty()) {

            mListeners.remove(listener);
        }

        mLock.writeLock().unlock();
    }


    /**
     * Cannot be undone. Listeners stay registered, but they are no longer notified.
     */
    public void setFinishFlag() {

        mFinishFlag = true;
    }
}
