/*
 * Returns each row's column-name-to-value map unchanged as the parsed result.
 */
package com.velnevo.wms.ui.base

import org.jetbrains.anko.db.MapRowParser

class InventoryOrdersRowParser : MapRowParser<Map<String, Any?>> {
        override fun parseRow(columns: Map<String, Any?>) = columns
    }
