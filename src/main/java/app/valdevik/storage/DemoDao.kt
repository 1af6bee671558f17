/*
 * Room access to the plans and events tables: each read comes either as a Flow that emits again
 * when its table changes or as a one-time suspend query, alongside insert, update and delete-all
 * writes.
 */
package app.valdevik.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DemoDao {
    /**
     * Soonest nextDueAt first, and createdAt breaks ties so plans due together keep a stable
     * order.
     */
    @Query("SELECT * FROM plans ORDER BY nextDueAt ASC, createdAt ASC")
    fun watchPlans(): Flow<List<PlanEntity>>

    @Query("SELECT * FROM plans ORDER BY nextDueAt ASC, createdAt ASC")
    suspend fun plans(): List<PlanEntity>

    @Query("SELECT * FROM plans WHERE id=:id")
    suspend fun plan(id: String): PlanEntity?

    @Insert
    suspend fun insertPlan(plan: PlanEntity)

    @Update
    suspend fun updatePlan(plan: PlanEntity)

    @Query("DELETE FROM plans")
    suspend fun clearPlans()

    @Query("SELECT * FROM events ORDER BY recordedAt DESC")
    fun watchEvents(): Flow<List<EventEntity>>

    @Query("SELECT * FROM events ORDER BY recordedAt DESC")
    suspend fun events(): List<EventEntity>

    @Insert
    suspend fun insertEvent(event: EventEntity)

    @Query("DELETE FROM events")
    suspend fun clearEvents()
}
