// Stand-in for Anko SQLite (org.jetbrains.anko.db): helper, use, table DDL, insert/update/delete/transaction, written from this app's callers.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.Closeable

/** Opens the database for [use] and closes it when the last user (of any thread) is done. */
abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory? = null,
    version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {
    private var users = 0

    @Synchronized
    private fun openDatabase(): SQLiteDatabase {
        val db = writableDatabase
        users++
        return db
    }

    @Synchronized
    private fun closeDatabase() {
        if (--users == 0) close()
    }

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        val database = openDatabase()
        try {
            return database.f()
        } finally {
            closeDatabase()
        }
    }
}

/** Like kotlin.io.use, but the block gets the resource as its receiver. */
fun <T : Closeable?, R> T.use(block: T.() -> R): R {
    try {
        return block()
    } finally {
        this?.close()
    }
}

class SqlType(val name: String) {
    operator fun plus(m: SqlTypeModifier) = SqlType("$name ${m.name}")
}

class SqlTypeModifier(val name: String)

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlTypeModifier("PRIMARY KEY")
val UNIQUE = SqlTypeModifier("UNIQUE")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val ifNot = if (ifNotExists) "IF NOT EXISTS " else ""
    execSQL(columns.joinToString(", ", "CREATE TABLE $ifNot`$tableName`(", ");") { "${it.first} ${it.second.name}" })
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean = false) {
    execSQL("DROP TABLE ${if (ifExists) "IF EXISTS " else ""}`$tableName`;")
}

/** Returns the new rowid, or -1 on failure. */
fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, values.toContentValues())

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) =
    UpdateQueryBuilder(this, tableName, values)

fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int =
    delete(tableName, applyArguments(whereClause, args).ifEmpty { null }, null)

/** Commits when [code] returns (also by return@transaction); rolls back and rethrows on an exception. */
fun SQLiteDatabase.transaction(code: SQLiteDatabase.() -> Unit) {
    beginTransaction()
    try {
        code()
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}

class UpdateQueryBuilder(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val values: Array<out Pair<String, Any?>>
) {
    private var selection: String? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>) = apply {
        selection = applyArguments(select, args)
    }

    /** Returns the number of rows changed. */
    fun exec(): Int = db.update(tableName, values.toContentValues(), selection, null)
}

internal fun Array<out Pair<String, Any?>>.toContentValues() = ContentValues().also { cv ->
    for ((key, value) in this) when (value) {
        null -> cv.putNull(key)
        is Int -> cv.put(key, value)
        is Long -> cv.put(key, value)
        is Double -> cv.put(key, value)
        is Float -> cv.put(key, value)
        is Boolean -> cv.put(key, value)
        is ByteArray -> cv.put(key, value)
        else -> cv.put(key, value.toString())
    }
}

/** Fills each {name} in [whereClause]: numbers as they are, booleans as 1/0, the rest as quoted strings. */
internal fun applyArguments(whereClause: String, args: Array<out Pair<String, Any>>): String {
    val values = args.toMap()
    return Regex("\\{([^{}]+)}").replace(whereClause) { m ->
        when (val v = values[m.groupValues[1]] ?: throw IllegalStateException("Can't find a value for key ${m.groupValues[1]}")) {
            is Number -> v.toString()
            is Boolean -> if (v) "1" else "0"
            else -> "'" + v.toString().replace("'", "''") + "'"
        }
    }
}
