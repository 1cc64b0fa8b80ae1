/*
 * Stand-in for the support library's ConstraintSet, vertical bias only: a(layout) takes the
 * layout's current biases, a(viewId, bias) sets one, b(layout) applies them.
 */
package android.support.constraint;

import android.util.SparseArray;

public class ConstraintSet {
    private SparseArray<Float> biases = new SparseArray<>();

    public void a(ConstraintLayout layout) {
        biases = layout.biases.clone();
    }

    public void a(int viewId, float bias) {
        biases.put(viewId, bias);
    }

    public void b(ConstraintLayout layout) {
        for (int i = 0; i < biases.size(); i++) {
            layout.biases.put(biases.keyAt(i), biases.valueAt(i));
        }
        layout.requestLayout();
    }
}
