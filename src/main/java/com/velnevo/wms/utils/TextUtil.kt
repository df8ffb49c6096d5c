/*
 * Builds a Spanned string in which one substring is coloured with an HTML font tag.
 */
package com.velnevo.wms.utils

import android.text.Html
import android.text.Spanned

class TextUtil {
    companion object {
        //用html模法构建Spanned
        fun textSpanned(
            str: String,
            startIndex: Int,
            endIndex: Int,
            color: String
        ): Spanned {
            // When endIndex is past the end, nothing is coloured, but the whole string is still
            // parsed as HTML.
            return if (str.length < endIndex) {
                Html.fromHtml(str)
            } else {
                // For "abcdef", 1, 3 and "red", the markup becomes a<font
                // color='red'>bc</font>def.
                val prefix = str.substring(0, startIndex)
                val suffix = str.substring(endIndex, str.length)
                val s = str.substring(startIndex, endIndex)
                val htmlStr = "$prefix<font color='$color'>$s</font>$suffix"
                Html.fromHtml(htmlStr)
            }

        }
    }

}
