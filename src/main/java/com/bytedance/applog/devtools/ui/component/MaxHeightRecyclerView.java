/*
 * Caps a RecyclerView's height at the android:maxHeight value from the ItemsListView styleable by
 * replacing the parent's height spec during measurement.
 */
package com.bytedance.applog.devtools.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.devtools.R;

/**
 * 能设置最大高度的RecyclerView
 */
public class MaxHeightRecyclerView extends RecyclerView {

    public int maxHeight;

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ItemsListView,
                0,
                0
        );
        // match_parent and wrap_content come back negative here. The field's starting value, 0, is
        // kept when the attribute is absent.
        maxHeight = typedArray.getLayoutDimension(R.styleable.ItemsListView_android_maxHeight, maxHeight);
        typedArray.recycle();
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int customHeightSpec = heightSpec;

        // Only a positive height applies, and it replaces the parent's spec: with maxHeight 600
        // the list measures at most 600 px.
        if (maxHeight > 0) {
            customHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthSpec, customHeightSpec);
    }
}
