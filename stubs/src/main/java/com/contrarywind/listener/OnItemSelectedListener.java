// Stand-in replacement written for this project for the Android-PickerView/WheelView library
// (com.contrarywind): callback a WheelView calls when the user settles on a new item.
package com.contrarywind.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
