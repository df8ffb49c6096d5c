/*
 * Loads OUT_ITEM rows as column maps into the shared ref, which the caller reads once the database
 * block finishes.
 */
package com.velnevo.wms.ui.base

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

internal class OutOrdersQuery(val orderList: Ref.ObjectRef<List<Map<String, Any?>>>) : Lambda<Unit>(1), (SQLiteDatabase) -> Unit {
        override fun invoke(database: SQLiteDatabase) {
            // Grouping by docno leaves one row per document.
            orderList.element = database.select(Table.OUT_ITEM, "*").groupBy("docno")
                .parseList(OutOrdersRowParser())
        }
    }
