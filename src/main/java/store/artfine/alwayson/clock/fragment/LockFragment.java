/*
 * Shows a lock icon drawn from the current theme, or an empty plain View when built with any other
 * icon type. A locked fragment records itself in a static weak reference, so other code can reach
 * the live instance through getInstance and call updateLockImage after a theme change.
 */
package store.artfine.alwayson.clock.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import store.artfine.alwayson.clock.R;
import store.artfine.alwayson.clock.engine.LockEngine;
import store.artfine.alwayson.clock.theme.ThemeLoader;

import static store.artfine.alwayson.clock.common.DialogUtils.logWarning;

public class LockFragment extends Fragment {
	boolean locked;
	ImageView lockImage;

	/**
	 * Held weakly so the static field does not keep a destroyed fragment alive. Only locked
	 * fragments set it, and the most recently created one replaces any earlier one.
	 */
	private static WeakReference<LockFragment> instance;

	public static LockFragment getInstance() {
		return instance != null ? instance.get() : null;
	}

	public static LockFragment newInstance(int iconType) {
		LockFragment lockFragment = new LockFragment();
		// Only iconType 1 gives a locked fragment; every other value gives the empty placeholder.
		// It goes in the arguments Bundle, which Android keeps when it rebuilds the fragment.
		Bundle args = new Bundle();
		args.putInt("iconType", iconType);
		lockFragment.setArguments(args);
		return lockFragment;
	}

	@Override
	public View onCreateView(LayoutInflater li, ViewGroup vg, Bundle b) {
		// Read from the arguments on every view creation, so a fragment rebuilt by Android keeps
		// its mode.
		locked = getArguments().getInt("iconType") == 1;
		logWarning("get Lock frag: " + locked);
		if(locked) instance = new WeakReference<>(this);
		return locked ? li.inflate(R.layout.fragment_lock, null) : new View(getActivity());
	}

	@Override
	public void onViewCreated(View view, Bundle b) {
		super.onViewCreated(view, b);
		// lockImage is assigned only in the locked case. That is why updateLockImage checks locked
		// before touching it.
		if(locked) { lockImage = (ImageView)view.findViewById(R.id.ivLock); new LockEngine(lockImage);}
		updateLockImage();
	}

	public void updateLockImage() {
		if(locked) lockImage.setImageDrawable(ThemeLoader.getThemeDrawable(getActivity(), R.drawable.lock_on));
	}
}
