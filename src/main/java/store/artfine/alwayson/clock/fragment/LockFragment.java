package store.artfine.alwayson.clock.fragment;

import android.os.Bundle;
import android.support.v4.app.f;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import store.artfine.alwayson.clock.R;
import store.artfine.alwayson.clock.engine.LockEngine;
import store.artfine.alwayson.clock.theme.ThemeLoader;

import static store.artfine.alwayson.clock.common.DialogUtils.logWarning;

/**
 * When locked is false it shows an empty view and does nothing else. Only a locked fragment
 * registers itself as the static instance.
 */
public class LockFragment extends f {
	boolean locked;
	ImageView lockImage;

	/**
	 * A weak reference lets other screens reach the visible lock fragment without keeping it alive
	 * after it is gone.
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
		lockFragment.b(args);
		return lockFragment;
	}

	@Override
	public View a(LayoutInflater li, ViewGroup vg, Bundle b) {
		locked = d().getInt("iconType") == 1;
		logWarning("get Lock frag: " + locked);
		if(locked) instance = new WeakReference<>(this);
		return locked ? li.inflate(R.layout.fragment_lock, null) : new View(f());
	}

	@Override
	public void a(View view, Bundle b) {
		super.a(view, b);
		if(locked) { lockImage = (ImageView)view.findViewById(R.id.ivLock); new LockEngine(lockImage);}
		updateLockImage();
	}

	public void updateLockImage() {
		// Also called after a theme change, so it reloads the lock icon from the current theme.
		if(locked) lockImage.setImageDrawable(ThemeLoader.getThemeDrawable(f(), R.drawable.lock_on));
	}
}
