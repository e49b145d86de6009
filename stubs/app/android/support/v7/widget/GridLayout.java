/*
 * Stand-in for the GridLayout of the v7 gridlayout support library, which no registry here
 * serves: the platform's own GridLayout under the name the app's layouts and code use.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GridLayout extends android.widget.GridLayout {

    public GridLayout(Context context) {
        super(context);
    }

    public GridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
