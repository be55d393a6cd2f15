/*
 * Keeps the most recent items up to a capacity, dropping the oldest when full, and walks them in a
 * circle with a cursor that next and previous move forward and back. Clearing, resetting or
 * shrinking the list keeps the cursor usable.
 */
package com.britenia.zanplayer.collection;

import java.util.Iterator;
import java.util.LinkedList;

public class CappedLinkedList<T> implements Iterable<T> {

    private final LinkedList<T> items;

    private int capacity;
    private int cursor = 0;

    public CappedLinkedList(int capacity) {
        this.capacity = capacity;
        this.items = new LinkedList<>();
    }

    public void add(T item) {
        // The comparison is by reference (==), so an equal but distinct object placed right after
        // the last item is still added.
        if (!items.isEmpty() && items.getLast() == item) {
            // disallow same item to be continuous
            return;
        }
        items.add(item);
        if (items.size() > capacity) {
            items.removeFirst();
        }
        // Keeps cursor a valid index after the list changes, wrapping to the first item.
        if (cursor >= items.size()) {
            cursor = 0;
        }
    }

    /**
     * 清空列表
     */
    public void clear() {
        items.clear();
        cursor = 0;
    }

    public int getCapacity() {
        return this.capacity;
    }

    /**
     * 取下一个元素
     */
    public T next() {
        if (items.isEmpty()) {
            return null;
        }
        cursor %= items.size();
        T item = items.get(cursor);
        // Returns the item at cursor, then advances; with [a,b,c] and cursor 2 it returns c and
        // wraps cursor to 0.
        cursor = (cursor + 1) % items.size();
        return item;
    }

    /**
     * 取上一个元素
     */
    public T previous() {
        if (items.isEmpty()) {
            return null;
        }
        // Steps back first, then returns, so next followed by previous gives the same item; adding
        // size avoids a negative modulo, e.g. cursor 0 in [a,b,c] becomes 2 and returns c.
        cursor = (cursor - 1 + items.size()) % items.size();
        return items.get(cursor);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * 获取迭代器
     */
    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    public void resetCursor() {
        this.cursor = 0;
    }

    /**
     * 设置列表大小
     */
    public void setCapacity(int newCapacity) {
        // Drops the oldest items until the list fits the new capacity; cursor is left as is and
        // next reduces it modulo the new size.
        if (newCapacity < 1) {
            throw new IllegalArgumentException("A CappedLinkedList must have a size of at least 1");
        } else {
            this.capacity = newCapacity;
            while (size() > newCapacity) {
                items.removeFirst();
            }
        }
    }

    public int size() {
        return items.size();
    }
}
