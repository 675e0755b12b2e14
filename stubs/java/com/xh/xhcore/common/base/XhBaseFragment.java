// Stand-in for the maker's xhcore library (not available here): the base Fragment (bundle data, presenter, layout, initView).
package com.xh.xhcore.common.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class XhBaseFragment<V, P extends XhBasePresenter<V>> extends Fragment {

    protected P mPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getBundleData();
        mPresenter = initPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    public abstract int getLayoutResId();

    public abstract P initPresenter();

    public abstract void getBundleData();

    public abstract void initView();
}
