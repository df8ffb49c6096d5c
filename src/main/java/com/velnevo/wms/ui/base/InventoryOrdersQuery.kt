/*
 * Loads INVENTORY_ORDER rows as column maps into the shared ref for the caller to read.
 */
package com.velnevo.wms.ui.base

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

internal class InventoryOrdersQuery(val inventoryList: Ref.ObjectRef<List<Map<String, Any?>>>) : Lambda<Unit>(1), (SQLiteDatabase) -> Unit {
        override fun invoke(database: SQLiteDatabase) {
            // Grouping by docno yields one row per document number.
            inventoryList.element = database.select(Table.INVENTORY_ORDER, "*").groupBy("docno")
                .parseList(InventoryOrdersRowParser())
        }
    }
