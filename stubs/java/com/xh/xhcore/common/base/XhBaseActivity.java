// Stand-in for the maker's xhcore library (not available here): the base Activity (layout, presenter, initView).
package com.xh.xhcore.common.base;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public abstract class XhBaseActivity<V, P extends XhBasePresenter<V>> extends FragmentActivity {

    protected P mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        mPresenter = initPresenter();
        initView();
    }

    public abstract int getLayoutResId();

    public abstract P initPresenter();

    public abstract void initView();
}
