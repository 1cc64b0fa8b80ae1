/*
 * Stand-in for the support library's RecyclerView: the framework's own internal RecyclerView, with
 * the adapter (a) and the holder (x) under their shrunk names. a() is the item count, a(int) the
 * view type, a(ViewGroup, int) creates a holder and a(x, int) binds it; x.a is the item view.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RecyclerView extends com.android.internal.widget.RecyclerView {

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static abstract class a extends Adapter<x> {
        public abstract int a();

        public abstract int a(int position);

        public abstract x a(ViewGroup parent, int viewType);

        public abstract void a(x holder, int position);

        @Override
        public int getItemCount() {
            return a();
        }

        @Override
        public int getItemViewType(int position) {
            return a(position);
        }

        @Override
        public x onCreateViewHolder(ViewGroup parent, int viewType) {
            return a(parent, viewType);
        }

        @Override
        public void onBindViewHolder(x holder, int position) {
            a(holder, position);
        }
    }

    public static abstract class x extends ViewHolder {
        public final View a;

        public x(View itemView) {
            super(itemView);
            a = itemView;
        }
    }
}
