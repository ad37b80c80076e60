/*
 * Sets up the Room database for receipts, receipt lines, categories and category rules, and shares
 * one instance built on the application context. Older files reach version 3 through two
 * migrations run in order. Both upgraded and freshly created databases get the default categories,
 * either from MIGRATION_2_3 or from the onCreate callback.
 */
package de.lorsadex.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import de.lorsadex.app.domain.CategoryDefaults

/**
 * Room compares the stored version with 3 when it opens the file, so a lower version needs a chain
 * of migrations up to 3 registered in get, or opening fails.
 */
@Database(
    entities = [
        ReceiptEntity::class, ReceiptLineEntity::class, CategoryEntity::class,
        CategoryRuleEntity::class, MarketEntity::class
    ],
    version = 3,
)
abstract class ReceiptDatabase : RoomDatabase() {
    abstract fun receipts(): ReceiptDao
    abstract fun markets(): MarketDao
    abstract fun categories(): CategoryDao

    companion object {
        /**
         * Existing lines get isFuel 0, which reads back as false, and unitPriceMillis stays null
         * for them.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE receipt_lines ADD COLUMN isFuel INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE receipt_lines ADD COLUMN unitPriceMillis INTEGER")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE receipts ADD COLUMN netTotalCents INTEGER")
                db.execSQL("ALTER TABLE receipts ADD COLUMN vatTotalCents INTEGER")
                db.execSQL("ALTER TABLE receipt_lines ADD COLUMN categoryId TEXT")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS categories " +
                        "(id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, parentId TEXT)",
                )
                // The key column name is quoted with backticks so SQL reads it as a column name.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS category_rules " +
                        "(`key` TEXT NOT NULL PRIMARY KEY, categoryId TEXT NOT NULL)",
                )
                // Upgraded databases never run onCreate, so the defaults are added here once the
                // categories table exists.
                seedCategories(db)
            }
        }

        // Inserts the default categories; rows that already exist are kept.
        internal fun seedCategories(db: SupportSQLiteDatabase) {
            for (defaultCategory in CategoryDefaults.all) {
                db.execSQL(
                    "INSERT OR IGNORE INTO categories (id, name, parentId) VALUES (?, ?, ?)",
                    arrayOf(defaultCategory.id, defaultCategory.name, defaultCategory.parentId),
                )
            }
        }

        @Volatile
        private var instance: ReceiptDatabase? = null

        /**
         * The volatile read skips the lock once the instance is built, and the second check inside
         * the lock lets only one builder run; applicationContext keeps no Activity alive.
         */
        fun get(context: Context): ReceiptDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                ReceiptDatabase::class.java,
                "lorsadex.db",
            )
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                .addCallback(
                    object : RoomDatabase.Callback() {
                        override fun onCreate(db: SupportSQLiteDatabase) =
                            seedCategories(db)
                    },
                )
                .build().also { instance = it }
        }
    }
}
