// Stand-in replacement written for this project for the SmartRefreshLayout library
// (com.scwang.smartrefresh): a load-more footer showing a short centred text; accent colour is
// the text colour, primary colour the background.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class ClassicsFooter extends TextView {
    public ClassicsFooter(Context context) {
        super(context);
        setText("Load more");
        setGravity(Gravity.CENTER);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
    }

    /** Text colour from a colour resource id. */
    public ClassicsFooter setAccentColorId(int colorRes) {
        setTextColor(getContext().getColor(colorRes));
        return this;
    }

    /** Background colour from a colour resource id. */
    public ClassicsFooter setPrimaryColorId(int colorRes) {
        setBackgroundColor(getContext().getColor(colorRes));
        return this;
    }
}
