/*
 * Keeps the most recent elements in a fixed array ring, overwriting the oldest once full, and
 * exposes them through List, oldest first. mHead is the next slot to write and mTail the oldest
 * element; head equal to tail means empty, so a ring of length n holds at most n - 1 elements.
 * Only add, clear, get, isEmpty, size, toArray and iterator work; the other List methods throw
 * UnsupportedOperationException.
 */
package mx.com.elrorel.axphone.util;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class CircularBuffer<TData> implements List<TData> {

    private static final String NOT_IMPLEMENTED = "Not implemented yet";

    /**
     * The length is fixed by the constructor and must be above zero, because every index is taken
     * modulo it.
     */
    private final TData[] mBuffer;

    private int mHead;

    private int mTail;

    @SuppressWarnings("unchecked")
    public CircularBuffer(int size) {
        mBuffer = (TData[]) new Object[size];
        mHead = mTail = 0;
    }

    @Override
    public void add(int location, TData object) {
        // Writes a raw slot index, not a position counted from the oldest element, and moves
        // neither index, so size() is unchanged.
        mBuffer[location] = object;
    }

    @Override
    public boolean add(TData object) {
        if (object == null) {
            return false;
        }

        mBuffer[mHead] = object;
        mHead = (mHead + 1) % mBuffer.length;

        // When the head catches the tail, the tail skips ahead and drops the oldest element: with
        // length 3, after three adds the head is 0 and the tail becomes 1, leaving the last two.
        if (mHead == mTail) {
            mTail = (mHead + 1) % mBuffer.length;
        }

        return true;
    }

    @Override
    public boolean addAll(int location, Collection<? extends TData> collection) {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    @Override
    public boolean addAll(Collection<? extends TData> collection) {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    @Override
    public void clear() {
        // Only the indices reset; old slots keep their references until they are overwritten.
        mHead = mTail = 0;
    }

    @Override
    public boolean contains(Object object) {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    @Override
    public TData get(int location) {
        // The position is counted from the oldest element and wraps with no bounds check: with
        // length 4 and tail 3, get(2) reads slot 1.
        int idx = (mTail + location) % mBuffer.length;

        return mBuffer[idx];
    }

    @Override
    public int indexOf(Object object) {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    @Override
    public boolean isEmpty() {
        return mHead == mTail;
    }

    @Override
    public Iterator<TData> iterator() {
        return new CircularIterator();
    }

    @Override
    public int lastIndexOf(Object object) {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    @Override
    public ListIterator<TData> listIterator() {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    @Override
    public ListIterator<TData> listIterator(int location) {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    @Override
    public TData remove(int location) {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    @Override
    public boolean remove(Object object) {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    @Override
    public TData set(int location, TData object) {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    @Override
    public int size() {
        // This is the distance from tail to head around the ring: head 1, tail 3 and length 4 give
        // -2 + 4 = 2.
        int size = mHead - mTail;
        return size >= 0 ? size : size + mBuffer.length;
    }

    @Override
    public List<TData> subList(int start, int end) {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    @Override
    public synchronized Object[] toArray() {
        return toArray(new Object[size()]);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T[] toArray(T[] array) {
        // Copies at most array.length elements, oldest first, and never allocates a larger array;
        // slots past that count are left untouched.
        int size = Math.min(size(), array.length);

        for (int i = 0; i < size; ++i) {
            int idx = (mTail + i) % mBuffer.length;
            array[i] = (T) mBuffer[idx];
        }

        return array;
    }

    private class CircularIterator implements Iterator<TData> {

        private int mIdx;

        /**
         * Head captured at creation; any change to mHead afterwards makes hasNext and next throw
         * ConcurrentModificationException.
         */
        private final int mCurrentHead;

        public CircularIterator() {
            mIdx = mTail;
            mCurrentHead = mHead;
        }

        @Override
        public boolean hasNext() {
            checkIntegrity();

            // Iteration ends at the live head, which checkIntegrity keeps equal to the captured
            // one.
            return mIdx != mHead;
        }

        @Override
        public TData next() {
            checkIntegrity();

            TData data = mBuffer[mIdx];
            mIdx = (mIdx + 1) % mBuffer.length;

            return data;
        }

        @Override
        public void remove() {
        }

        private void checkIntegrity() {
            if (mCurrentHead != mHead) {
                throw new ConcurrentModificationException();
            }
        }
    }
}
