// Stand-in replacement written for this project for the SmartRefreshLayout library
// (com.scwang.smartrefresh): factory for the footer view every SmartRefreshLayout creates.
package com.scwang.smartrefresh.layout.api;

import android.content.Context;
import android.view.View;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

public interface DefaultRefreshFooterCreator {
    View createRefreshFooter(Context context, SmartRefreshLayout layout);
}
