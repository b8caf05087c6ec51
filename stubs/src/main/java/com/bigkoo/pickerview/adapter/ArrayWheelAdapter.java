// Stand-in replacement written for this project for the Android-PickerView library
// (com.bigkoo.pickerview): holds the list of items a WheelView shows.
package com.bigkoo.pickerview.adapter;

import java.util.List;

public class ArrayWheelAdapter<T> {
    private final List<T> items;

    public ArrayWheelAdapter(List<T> items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items == null ? 0 : items.size();
    }

    public T getItem(int index) {
        return (index >= 0 && index < getItemsCount()) ? items.get(index) : null;
    }
}
