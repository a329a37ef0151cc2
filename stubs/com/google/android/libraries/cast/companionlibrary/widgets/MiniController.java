// Stand-in for the Cast companion library's MiniController: an empty layout view.
package com.google.android.libraries.cast.companionlibrary.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MiniController extends RelativeLayout implements IMiniController {
    public MiniController(Context context) {
        super(context);
    }

    public MiniController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
