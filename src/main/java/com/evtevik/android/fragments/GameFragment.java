/*
 * Abstract base fragment whose subclasses each implement shouldGoToStream.
 */
package com.evtevik.android.fragments;

import android.support.v4.app.Fragment;

public abstract class GameFragment extends Fragment {
    public abstract boolean shouldGoToStream();
}
