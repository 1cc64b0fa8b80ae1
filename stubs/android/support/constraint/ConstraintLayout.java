/*
 * Stand-in for the support library's ConstraintLayout, vertical bias only: a FrameLayout whose
 * children with a bias (set through ConstraintSet) have their top at bias x the free height;
 * the other children keep the places their gravity gives them.
 */
package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

public class ConstraintLayout extends FrameLayout {
    final SparseArray<Float> biases = new SparseArray<>();

    /**
     * Unlike the library, there is no one-argument constructor here.
     */
    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Float bias = biases.get(child.getId());
            if (bias == null) continue;
            int free = bottom - top - getPaddingTop() - getPaddingBottom() - child.getMeasuredHeight();
            int childTop = getPaddingTop() + (int) (bias * free);
            child.layout(child.getLeft(), childTop, child.getRight(), childTop + child.getMeasuredHeight());
        }
    }
}
