/*
 * Returns each row's column map unchanged as its parsed value.
 */
package com.velnevo.wms.ui.base

import org.jetbrains.anko.db.MapRowParser

class OutOrdersRowParser : MapRowParser<Map<String, Any?>> {
        override fun parseRow(columns: Map<String, Any?>) = columns
    }
