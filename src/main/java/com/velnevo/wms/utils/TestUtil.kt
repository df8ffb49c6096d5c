/*
 * Prints a tag, then a value, to standard output for debugging.
 */
package com.velnevo.wms.utils

class TestUtil {
    companion object {
        fun pe(tag: String?, data: Any) {
            print("$tag:")
            println(data)
        }
    }
}
