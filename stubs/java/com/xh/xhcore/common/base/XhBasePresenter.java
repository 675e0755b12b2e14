// Stand-in for the maker's xhcore library (not available here): the presenter base of XhBaseActivity/XhBaseFragment.
package com.xh.xhcore.common.base;

public class XhBasePresenter<V> {
}
