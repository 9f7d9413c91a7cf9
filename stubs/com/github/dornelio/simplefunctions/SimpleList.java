// Small working replacement of the outside library's SimpleList (not served here): a vertical list of text items
// that shows exactly its data, with only the members that Home calls.
package com.github.dornelio.simplefunctions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SimpleList extends LinearLayout {
    private int itemPadding;
    private final List<String> data = new ArrayList<String>() {
        @Override
        public void clear() {
            super.clear();
            removeAllViews();
        }
    };

    public SimpleList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setItemPadding(int padding) {
        itemPadding = padding;
    }

    public List<String> getData() {
        return data;
    }

    public void addItem(String item) {
        data.add(item);
        TextView view = new TextView(getContext());
        view.setText(item);
        view.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
        addView(view);
    }
}
