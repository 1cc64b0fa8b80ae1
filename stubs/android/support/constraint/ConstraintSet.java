/*
 * Stand-in for the support library's ConstraintSet, vertical bias only: clone(layout) takes the
 * layout's current biases, setVerticalBias(viewId, bias) sets one, applyTo(layout) applies them.
 */
package android.support.constraint;

import android.util.SparseArray;

public class ConstraintSet {
    private SparseArray<Float> biases = new SparseArray<>();

    public void clone(ConstraintLayout layout) {
        biases = layout.biases.clone();
    }

    public void setVerticalBias(int viewId, float bias) {
        biases.put(viewId, bias);
    }

    public void applyTo(ConstraintLayout layout) {
        for (int i = 0; i < biases.size(); i++) {
            layout.biases.put(biases.keyAt(i), biases.valueAt(i));
        }
        layout.requestLayout();
    }
}
