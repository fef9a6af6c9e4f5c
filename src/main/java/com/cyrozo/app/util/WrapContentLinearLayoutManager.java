/*
 * Subclasses LinearLayoutManager without adding behaviour; its one constructor hands the context
 * to the superclass.
 */
package com.cyrozo.app.util;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }
}
