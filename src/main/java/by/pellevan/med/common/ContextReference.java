package by.pellevan.med.common;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * The app's context and its current activity, held weakly.
 */
public interface ContextReference {
    @Nullable
    Activity getActivity();

    Context getAppContext();

    WeakReference<Activity> getWeakActivity();
}
