/*
 * A select variant that only collects the clauses declared through b and f. On doSelect it
 * shuffles them and registers them before the base select runs, so no clause wins just by being
 * listed first.
 */
package kotlinx.coroutines.selects

/**
 * Unlike [SelectImplementation], this registers the [select] clauses in random order.
 */
@PublishedApi
internal open class UnbiasedSelectImplementation<R> protected constructor() : SelectImplementation<R>(context = null) {
    private val x = mutableListOf<ClauseData<R>>()

    override fun b(clause: SelectClause0, block: suspend () -> R) {
        x += ClauseData(clause.clauseObject, clause.regFunc, clause.processResFunc, PARAM_CLAUSE_0, block, clause.onCancellationConstructor)
    }

    override fun <Q> f(clause: SelectClause1<Q>, block: suspend (Q) -> R) {
        x += ClauseData(clause.clauseObject, clause.regFunc, clause.processResFunc, null, block, clause.onCancellationConstructor)
    }

    private fun D() =
        try {
            x.shuffle()
            for (clause in x) {
                with(clause) { register() }
            }
        } finally {
            // Clearing in finally empties the list even when a registration throws.
            x.clear()
        }

    override suspend fun doSelect(): R {
        D()
        return super.doSelect()
    }
}
