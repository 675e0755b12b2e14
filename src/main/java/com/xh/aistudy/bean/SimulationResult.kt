package com.xh.aistudy.bean

// 数据封装类：存储仿真结果
data class SimulationResult(
    val tempUrl: String? = null,
    val localFilePath: String? = null,  //本地文件路径
    val errorMsg: String? = null
)
