/*
 * Database task that selects IN_ITEM rows grouped by docno, giving one row per docno. It stores
 * them in the shared ObjectRef, which the caller reads once the query has run.
 */
package com.velnevo.wms.ui.base

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

class GetInOrdersQuery(private val orderList: Ref.ObjectRef<List<Map<String, Any?>>>) : (SQLiteDatabase) -> Unit {
    override fun invoke(database: SQLiteDatabase) {
        orderList.element = database.select(Table.IN_ITEM, "*").groupBy("docno").parseList(
            object :
                MapRowParser<Map<String, Any?>> {
                // Each row is returned unchanged as its map of column names to values.
                override fun parseRow(columns: Map<String, Any?>) = columns
            })
    }
}
