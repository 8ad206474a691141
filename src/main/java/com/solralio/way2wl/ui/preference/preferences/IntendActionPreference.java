/*
 * Plain BasePreference row with no behavior of its own, configured only from XML attributes.
 */
package com.solralio.way2wl.ui.preference.preferences;

import android.content.Context;
import android.util.AttributeSet;

public class IntendActionPreference extends BasePreference {

    public IntendActionPreference(Context context, AttributeSet attrs) {
        super(context, attrs, -1);
    }

}
