/*
 * Routes Activity's managed-dialog calls past Robolectric's bookkeeping and into Activity's own
 * implementations, so tests see platform dialog behaviour. Each overriding method gets a reflector
 * over the shadowed activity, forwards its arguments unchanged and returns whatever the real
 * method returns.
 */
package com.solvivel.laguminang2018lengkap;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part for the screens' managed dialogs: Robolectric's ShadowActivity keeps them in a
 * map of its own, so onPrepareDialog runs only once, removeDialog never dismisses, and nothing is
 * saved across a rotation. Here Activity's own code runs, as on Android. Registered in
 * robolectric.properties.
 */
@Implements(Activity.class)
public class HostActivityShadow extends ShadowActivity {

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    /**
     * Bound to realActivity, the activity instance this shadow belongs to.
     */
    private ManagedDialogs real() {
        return reflector(ManagedDialogs.class, realActivity);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return real().showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        real().dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        real().removeDialog(id);
    }
}
