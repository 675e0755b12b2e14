/*
 * Supplies the shape draw types and their popup icons as two parallel lists, so entry i of one
 * belongs to entry i of the other.
 */
package com.xh.handwritingtool.uils;

import com.xh.handtoolview.R;
import com.zhitongyunle.xh_handwriting.DrawType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 可选的图形和它们的图标，两者顺序一致
 */
public class GraphResConfig {

    private GraphResConfig() {
    }

    public static List<DrawType> getGraphDrawTypeList() {
        // Returns a new modifiable list on every call, so a caller may change its copy without
        // affecting any other caller.
        return new ArrayList<>(Arrays.asList(
                DrawType.RECTANGLE,
                DrawType.OVAL,
                DrawType.TRIANGLE,
                DrawType.ARROW
        ));
    }

    /**
     * @return 图形选择弹窗的图标，按 getGraphDrawTypeList() 的顺序
     */
    public static int[] getPopupGraphDrawableArray() {
        return new int[]{
                R.drawable.hand_writing_tool_graph_rectangle,
                R.drawable.hand_writing_tool_graph_oval,
                R.drawable.hand_writing_tool_graph_triangle,
                R.drawable.hand_writing_tool_graph_arrow
        };
    }
}
