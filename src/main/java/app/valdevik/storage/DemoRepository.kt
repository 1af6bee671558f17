/*
 * Persists demo plans and their events through the DAO, running every write inside a Room
 * transaction. create validates and inserts a plan, runDue advances each running plan with
 * PlanEngine and records the events it produces, and the mutators load a plan, transform its
 * domain form and write it back. Each rewrite passes the stored createdAt, so updates keep the
 * entity's creation time.
 */
package app.valdevik.storage

import androidx.room.withTransaction
import app.valdevik.core.DemoPlan
import app.valdevik.core.PlanEngine
import app.valdevik.core.PlanStatus
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow

/**
 * Couche storage isolée: mapper Domain<->Entity et transactions Room.
 */
class DemoRepository(val db: DemoDatabase) {
    private val dao = db.dao()

    val plans: Flow<List<PlanEntity>> = dao.watchPlans()
    val events: Flow<List<EventEntity>> = dao.watchEvents()

    /** Idempotence par id: un plan existant identique est ignoré, un plan différent est rejeté. */
    suspend fun create(plan: DemoPlan, now: Long) {
        db.withTransaction {
            require(PlanEngine.validationError(plan.amountMicros, plan.rounds, plan.budgetMicros) == null)
            require(plan.intervalMs in setOf(PlanEngine.FAST_INTERVAL, PlanEngine.DAILY_INTERVAL))
            require(plan.status == PlanStatus.RUNNING && plan.usedMicros == 0L && plan.processed == 0 && plan.version == 1)
            // Called only for validation: an unknown or malformed zone id makes ZoneId.of throw
            // and aborts the transaction.
            ZoneId.of(plan.zoneId)
            // A retry with the same id and configuration returns without writing, so the nextDueAt
            // and active-plan checks are skipped for it.
            dao.plan(plan.id)?.let { existing ->
                require(
                    existing.amountMicros == plan.amountMicros &&
                        existing.rounds == plan.rounds &&
                        existing.budgetMicros == plan.budgetMicros &&
                        existing.intervalMs == plan.intervalMs &&
                        existing.zoneId == plan.zoneId
                ) { "IDEMPOTENCY_CONFLICT" }
                return@withTransaction
            }
            require(plan.nextDueAt > now) { "START_EXPIRED" }
            // At most one plan may be RUNNING, PAUSED or BLOCKED at a time.
            check(dao.plans().none { it.status in listOf("RUNNING", "PAUSED", "BLOCKED") }) { "ACTIVE_EXISTS" }
            dao.insertPlan(PlanEntity.from(plan, now))
        }
    }

    /** Un tick = transaction unique: lit les plans, engine pur, persiste. */
    suspend fun runDue(now: Long): List<CommittedRound> = db.withTransaction {
        dao.plans().filter { it.status == "RUNNING" }.mapNotNull { entity ->
            val result = PlanEngine.tick(entity.domain(), now)
            // Plans the engine leaves unchanged are not written back.
            if (result.plan == entity.domain()) return@mapNotNull null
            // A tick with no event still updates the plan, because also runs on the null result,
            // but it adds nothing to the returned list.
            result.event?.let {
                dao.insertEvent(EventEntity.from(it))
                CommittedRound(it, result.plan.status)
            }.also { dao.updatePlan(PlanEntity.from(result.plan, entity.createdAt)) }
        }
    }

    suspend fun pause(id: String) = mutate(id) { if (it.status == PlanStatus.RUNNING) it.copy(status = PlanStatus.PAUSED, version = it.version + 1) else it }
    suspend fun resume(id: String, now: Long) = mutate(id) { PlanEngine.resume(it, now) }
    /**
     * Pause and stop bump the version only when the status changes; a plan in any other state is
     * written back unchanged.
     */
    suspend fun stop(id: String) = mutate(id) { if (it.status in setOf(PlanStatus.RUNNING, PlanStatus.PAUSED, PlanStatus.BLOCKED)) it.copy(status = PlanStatus.STOPPED, version = it.version + 1) else it }
    private suspend fun mutate(id: String, transform: (DemoPlan) -> DemoPlan) {
        db.withTransaction {
            // An unknown id is ignored without error.
            dao.plan(id)?.let { dao.updatePlan(PlanEntity.from(transform(it.domain()), it.createdAt)) }
            Unit
        }
    }
    suspend fun pauseAll() {
        db.withTransaction {
            dao.plans().filter { it.status == "RUNNING" }.forEach {
                dao.updatePlan(it.copy(status = "PAUSED", version = it.version + 1))
            }
        }
    }

    /** Supprime les events puis les plans dans une seule transaction. */
    suspend fun clear() {
        db.withTransaction {
            dao.clearEvents()
            dao.clearPlans()
        }
    }

    /**
     * Both lists are read in one transaction so they reflect the same state.
     */
    suspend fun snapshot(): DemoSnapshot = db.withTransaction { DemoSnapshot(dao.plans(), dao.events()) }
}
