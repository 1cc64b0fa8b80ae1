/*
 * Stand-in for the support library's Fragment (shrunk name f), written from this app's callers:
 * each short name hands on to the framework's android.app.Fragment, whose lifecycle calls them.
 */
package android.support.v4.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class f extends Fragment {

    public void b(Bundle args) {
        setArguments(args);
    }

    public Bundle d() {
        return getArguments();
    }

    public Context f() {
        return getActivity();
    }

    public Activity h() {
        return getActivity();
    }

    public View o() {
        return getView();
    }

    public void a(Intent intent) {
        startActivity(intent);
    }

    public String a(int resId) {
        return getString(resId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        a(view, savedInstanceState);
    }

    public void a(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        q();
    }

    public void q() {
        super.onResume();
    }

    @Override
    public void onPause() {
        r();
    }

    public void r() {
        super.onPause();
    }

    @Override
    public void onStop() {
        s();
    }

    public void s() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        t();
    }

    public void t() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        u();
    }

    public void u() {
        super.onDestroy();
    }
}
