/*
 * Room database of plan and event tables at schema version 1, exposing DemoDao.
 */
package app.valdevik.storage

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [PlanEntity::class, EventEntity::class], version = 1)
abstract class DemoDatabase : RoomDatabase() {
    abstract fun dao(): DemoDao
}
