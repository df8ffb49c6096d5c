// Stand-in for Anko SQLite (org.jetbrains.anko.db): select builder, row parsers, classParser, written from this app's callers.
package org.jetbrains.anko.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

interface MapRowParser<out T> {
    fun parseRow(columns: Map<String, Any?>): T
}

fun SQLiteDatabase.select(tableName: String, vararg columns: String) = SelectQueryBuilder(this, tableName).columns(*columns)

/** Changed in place by each call, which also returns it for chaining. */
class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String) {
    private val columns = ArrayList<String>()
    private val groupBy = ArrayList<String>()
    private val orderBy = ArrayList<String>()
    private var limit: String? = null
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null

    fun columns(vararg names: String) = apply { columns += names }

    fun groupBy(value: String) = apply { groupBy += value }

    fun orderBy(value: String) = apply { orderBy += value }

    fun limit(count: Int) = apply { limit = count.toString() }

    // In this stub, a later whereArgs or whereSimple call quietly replaces the earlier selection;
    // Anko instead throws AnkoException once a selection has already been applied.
    fun whereArgs(select: String, vararg args: Pair<String, Any>) = apply {
        selection = applyArguments(select, args)
        selectionArgs = null
    }

    fun whereSimple(select: String, vararg args: String) = apply {
        selection = select
        selectionArgs = arrayOf(*args)
    }

    fun doExec(): Cursor = db.query(
        false, tableName, columns.ifEmpty { null }?.toTypedArray(), selection, selectionArgs,
        groupBy.joinToString(", ").ifEmpty { null }, null, orderBy.joinToString(", ").ifEmpty { null }, limit
    )

    /** Runs the query, hands the cursor to [f] and closes it. */
    fun <T> exec(f: Cursor.() -> T): T = doExec().use(f)

    fun <T : Any> parseSingle(parser: RowParser<T>): T = exec { this.parseSingle(parser) }
    fun <T : Any> parseSingle(parser: MapRowParser<T>): T = exec { this.parseSingle(parser) }
    fun <T : Any> parseOpt(parser: RowParser<T>): T? = exec { this.parseOpt(parser) }
    fun <T : Any> parseOpt(parser: MapRowParser<T>): T? = exec { this.parseOpt(parser) }
    fun <T : Any> parseList(parser: RowParser<T>): List<T> = exec { this.parseList(parser) }
    fun <T : Any> parseList(parser: MapRowParser<T>): List<T> = exec { this.parseList(parser) }
}

/** INTEGER as Long, REAL as Double, TEXT as String, BLOB as ByteArray, NULL as null. */
private fun Cursor.value(i: Int): Any? = when (getType(i)) {
    Cursor.FIELD_TYPE_NULL -> null
    Cursor.FIELD_TYPE_INTEGER -> getLong(i)
    Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
    Cursor.FIELD_TYPE_BLOB -> getBlob(i)
    else -> getString(i)
}

private fun Cursor.readArray(): Array<Any?> = Array(columnCount) { value(it) }

/** A mutable HashMap; a later column of the same name wins. */
private fun Cursor.readMap(): Map<String, Any?> = HashMap<String, Any?>().also {
    for (i in 0 until columnCount) it[getColumnName(i)] = value(i)
}

private fun <T> Cursor.rows(row: Cursor.() -> T): ArrayList<T> {
    val list = ArrayList<T>(count)
    if (moveToFirst()) do list.add(row()) while (moveToNext())
    return list
}

private fun <T> Cursor.single(row: Cursor.() -> T): T {
    // A count other than one throws IllegalStateException here, while Anko throws SQLiteException.
    if (count != 1) throw IllegalStateException("parseSingle accepts only cursors with exactly one row, not $count")
    return rows(row)[0]
}

private fun <T> Cursor.opt(row: Cursor.() -> T): T? {
    // More than one row throws IllegalStateException here, while Anko throws SQLiteException.
    if (count > 1) throw IllegalStateException("parseOpt accepts only cursors with at most one row, not $count")
    return rows(row).firstOrNull()
}

fun <T : Any> Cursor.parseSingle(parser: RowParser<T>): T = single { parser.parseRow(readArray()) }
fun <T : Any> Cursor.parseSingle(parser: MapRowParser<T>): T = single { parser.parseRow(readMap()) }
fun <T : Any> Cursor.parseOpt(parser: RowParser<T>): T? = opt { parser.parseRow(readArray()) }
fun <T : Any> Cursor.parseOpt(parser: MapRowParser<T>): T? = opt { parser.parseRow(readMap()) }
fun <T : Any> Cursor.parseList(parser: RowParser<T>): List<T> = rows { parser.parseRow(readArray()) }
fun <T : Any> Cursor.parseList(parser: MapRowParser<T>): List<T> = rows { parser.parseRow(readMap()) }

/** Passes a row's columns, by position, to the single public constructor of [T]. */
inline fun <reified T : Any> classParser(): RowParser<T> = classParser(T::class.java)

@PublishedApi
internal fun <T : Any> classParser(clazz: Class<T>): RowParser<T> {
    // Only a class with exactly one public constructor is accepted here; Anko can also choose
    // among several constructors by taking the one marked @ClassParserConstructor.
    val constructor = clazz.constructors.filter { !it.isSynthetic }.singleOrNull()
        ?: throw IllegalArgumentException("${clazz.name} must have exactly one public constructor")
    val types = constructor.parameterTypes
    return object : RowParser<T> {
        override fun parseRow(columns: Array<Any?>): T {
            if (columns.size != types.size) throw IllegalArgumentException(
                "${clazz.name} takes ${types.size} values, the row has ${columns.size}")
            val args = Array(columns.size) { i ->
                val v = columns[i]
                when {
                    v is Long && (types[i] == Int::class.javaPrimitiveType || types[i] == Int::class.javaObjectType) -> v.toInt()
                    v is Double && (types[i] == Float::class.javaPrimitiveType || types[i] == Float::class.javaObjectType) -> v.toFloat()
                    else -> v
                }
            }
            try {
                @Suppress("UNCHECKED_CAST")
                return constructor.newInstance(*args) as T
            } catch (e: IllegalArgumentException) {
                throw IllegalArgumentException("Can't pass ${args.toList()} to $constructor", e)
            }
        }
    }
}
