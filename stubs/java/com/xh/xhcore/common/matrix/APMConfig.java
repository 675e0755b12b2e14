// Stand-in for the maker's xhcore library (not available here): the APM (Matrix) settings, none needed here.
package com.xh.xhcore.common.matrix;

public class APMConfig {
}
