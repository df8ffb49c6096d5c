/*
 * Sets up process-wide services at app start: one HttpUtil held on the Application and a local
 * SQLite database whose tables are created on every launch. MyDatabaseOpenHelper is a synchronized
 * singleton built on the application context, and getDatabase and getDB hand out that same
 * instance. The schema lives in createTables, not in the helper's own onCreate, which stays empty.
 * Because onCreate assigns mHttpUtil, getHttpUtil only works after onCreate has run.
 */
package com.velnevo.wms

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.multidex.MultiDex
import com.example.store_helper.utils.HttpUtil
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.dropTable

class MyApplication : Application() {

    //方便在其他类中使用
    lateinit var mHttpUtil : HttpUtil

    /**
     * Reading this before onCreate assigns mHttpUtil throws, because a lateinit property has no
     * value until it is set.
     */
    fun getHttpUtil() : HttpUtil{return mHttpUtil}

    /**
     * Replaces the shared client with a new one; references already taken from getHttpUtil still
     * point at the old object, so callers should fetch it again after renewing.
     */
    fun renewHttpUtil(){
        mHttpUtil = HttpUtil()}


    /**
     * Every call returns the same helper; getInstance builds it only on the first call.
     */
    fun getDatabase() : MyDatabaseOpenHelper{return MyDatabaseOpenHelper.getInstance(this)}
    fun getDB() : MyDatabaseOpenHelper{return getDatabase()}


    override fun onCreate() {

        super.onCreate()
        MultiDex.install(this)

        mHttpUtil = HttpUtil()

        println("初始化数据库")
        // Runs on every launch, and each createTable passes ifNotExists, so tables already present
        // are left as they are. A column added below reaches only installs where that table does
        // not exist yet.
        createTables()

    }//onCreate

    fun createTables(){

        // use runs the block against the helper's database and lets Anko release it afterwards, so
        // creating the tables needs no manual open or close.
        getDatabase().use {

            // Declaring id as INTEGER PRIMARY KEY makes it SQLite's rowid alias, so inserts that
            // omit id are numbered 1, 2, 3 on an empty table.
            createTable("out_item",ifNotExists = true,columns = *arrayOf("id" to INTEGER + PRIMARY_KEY+UNIQUE,
                "docno" to TEXT,
                "barcode_long" to TEXT,
                "barcode_short" to TEXT,
                "m_product_id__name" to TEXT ,
                "m_attributesetinstance_id__id" to TEXT,
                "qty" to INTEGER,
                "qty_out" to INTEGER,
                "item_id" to TEXT,
                "image_url" to TEXT,
                "time" to TEXT
                )
            )

            // Shares docno and the product columns with out_item, but adds box_num, a single
            // barcode column and an is_upload integer flag, and has no expected qty.
            createTable("out_check_item",ifNotExists = true,columns = *arrayOf("id" to INTEGER + PRIMARY_KEY+UNIQUE,
                "docno" to TEXT,
                "box_num" to TEXT,
                "barcode" to TEXT,
                "m_product_id__name" to TEXT ,
                "m_attributesetinstance_id__id" to TEXT,
                "image_url" to TEXT,
                "qty_out" to INTEGER,
                "is_upload" to INTEGER,
                "time" to TEXT
                )
            )

            createTable("in_item",ifNotExists = true,columns = *arrayOf("id" to INTEGER + PRIMARY_KEY+UNIQUE,
                "docno" to TEXT,
                "barcode_long" to TEXT,
                "barcode_short" to TEXT,
                "m_product_id__name" to TEXT ,
                "m_attributesetinstance_id__id" to TEXT,
                "qty" to INTEGER,
                "qty_in" to INTEGER,
                "item_id" to TEXT,
                "image_url" to TEXT,
                "time" to TEXT
                )
            )

            createTable("in_check_item",ifNotExists = true,columns = *arrayOf("id" to INTEGER + PRIMARY_KEY+UNIQUE,
                "docno" to TEXT,
                "barcode" to TEXT,
                "m_product_id__name" to TEXT ,
                "m_attributesetinstance_id__id" to TEXT,
                "qty_in" to INTEGER,
                "image_url" to TEXT,
                "is_upload" to INTEGER,
                "time" to TEXT
                )
            )

            createTable("inventory_order",ifNotExists = true,columns = *arrayOf("id" to INTEGER + PRIMARY_KEY+UNIQUE,
                "docno" to TEXT,
                //单据信息
                "info" to TEXT
                )
            )

            // qty_book, qty_count and qty_diff are separate stored columns; nothing in the schema
            // derives qty_diff from the other two, so whatever inserts rows must write it.
            createTable("inventory_item",ifNotExists = true,columns = *arrayOf("id" to INTEGER + PRIMARY_KEY+UNIQUE,
                "docno" to TEXT,
                //商品单据表的id
                "m_product_alias_id" to TEXT,
                //商品国标码
                "barcode_long" to TEXT,
                //自定义码
                "barcode_short" to TEXT,
                //商品序列号
                "serialno" to TEXT,
                //账面数量
                "qty_book" to INTEGER,
                //盘点数量
                "qty_count" to INTEGER,
                //差异数量
                "qty_diff" to INTEGER,
                //订单物品Id
                "item_id" to TEXT,
                //盈亏自动处理
                "is_diff_processed" to TEXT,
                //商品名称
                "m_product_id__name" to TEXT,
                //属性
                "m_attributesetinstance_id__id" to TEXT,
                //网络图片url
                "image_url" to TEXT,
                //该条数据对应添加的时间
                "time" to TEXT
                )
            )

            // Unlike inventory_item, this table has shelf_no, an is_upload flag and a single qty
            // column instead of book, counted and difference quantities.
            createTable("inventory_check_item",ifNotExists = true,columns = *arrayOf("id" to INTEGER + PRIMARY_KEY+UNIQUE,
                //单据编号
                "docno" to TEXT,
                //库位
                "shelf_no" to TEXT,
                //自定义码
                "barcode" to TEXT,
                //国际码
                "barcode_long" to TEXT,
                //商品序列号
                "serialno" to TEXT,
                //显示名称
                "m_product_id__name" to TEXT,
                //属性名称
                "m_attributesetinstance_id__id" to TEXT,
                //数量
                "qty" to INTEGER,
                //是否上传
                "is_upload" to INTEGER,
                //图片url
                "image_url" to TEXT,
                //时间
                "time" to TEXT



                )
            )

            // Keyed by order_no rather than docno, with box_no, m_other_inout_docno and remarks
            // next to the usual product, qty and is_upload columns.
            createTable("no_order_in_item",ifNotExists = true,columns = *arrayOf("id" to INTEGER + PRIMARY_KEY+UNIQUE,
                //入库单号
                "order_no" to TEXT,
                //箱号
                "box_no" to TEXT,
                //bos单号
                "m_other_inout_docno" to TEXT,
                //barcode
                "barcode" to TEXT,
                //显示名称
                "m_product_id__name" to TEXT,
                //属性名称
                "m_attributesetinstance_id__id" to TEXT,
                //数量
                "qty" to INTEGER,
                //时间
                "time" to TEXT,
                //是否上传
                "is_upload" to INTEGER,
                //备注
                "remarks" to TEXT



                )
            )
            // barcode and return_allow_barcode have identical columns, barcode plus forcode with
            // the product name and attribute.
            createTable("barcode",ifNotExists = true,columns = *arrayOf("id" to INTEGER + PRIMARY_KEY+UNIQUE,
                //显示名称
                "m_product_id__name" to TEXT,
                //属性名称
                "m_attributesetinstance_id__id" to TEXT,
                //自定义码
                "barcode" to TEXT,
                //国际码
                "forcode" to TEXT,
                //时间
                "time" to TEXT

            )
            )

            createTable("return_allow_barcode",ifNotExists = true,columns = *arrayOf("id" to INTEGER + PRIMARY_KEY+UNIQUE,
                //显示名称
                "m_product_id__name" to TEXT,
                //属性名称
                "m_attributesetinstance_id__id" to TEXT,
                //自定义码
                "barcode" to TEXT,
                //国际码
                "forcode" to TEXT,
                //时间
                "time" to TEXT

                )
            )
            createTable("scan_out_item",ifNotExists = true,columns = *arrayOf("id" to INTEGER + PRIMARY_KEY+UNIQUE,
                //条码
                "barcode" to TEXT,
                //显示名称
                "m_product_id__name" to TEXT,
                //属性名称
                "m_attributesetinstance_id__id" to TEXT,
                //数量
                "qty" to INTEGER,
                //时间
                "time" to TEXT

                )
            )
        }

    }


    /**
     * The database file is MyDatabase at schema version 1; the private constructor means instances
     * come only from getInstance.
     */
    class MyDatabaseOpenHelper private constructor(ctx: Context) : ManagedSQLiteOpenHelper(ctx, "MyDatabase", null, 1) {

        companion object {
            // 这样的话，在其他程序代码中使用MyDatabaseOpenHelper时，就可以得到一个单例的对象了
            private var instance: MyDatabaseOpenHelper? = null

            @Synchronized
            fun getInstance(ctx: Context): MyDatabaseOpenHelper {
                if (instance == null) {
                    instance = MyDatabaseOpenHelper(ctx.getApplicationContext())
                }
                return instance!!
            }
        }


        /**
         * Left empty because MyApplication.createTables creates the tables with ifNotExists on
         * each launch.
         */
        override fun onCreate(db: SQLiteDatabase) {}

        /**
         * Called only when the version passed to the constructor is higher than the one stored in
         * the file, so it does not run while the version stays 1.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // 这里更新表结构
            db.dropTable("User", true)
        }
    }

}
