/*
 * Keeps the database helper passed to the constructor, assigning it in init so the lateinit field
 * is set before use.
 */
package com.velnevo.wms.model

import com.velnevo.wms.MyApplication

/**
 * 抽象Model层，定义Model的基本实例变量，公共属性和方法
 */


class BaseModel(db: MyApplication.MyDatabaseOpenHelper) {
    var msg: String = "" //数据库操作以后，如果有错误信息，作为返回用

    // 数据库对象，构造时传入
    lateinit var database: MyApplication.MyDatabaseOpenHelper

    init {
        database = db
    }
}
