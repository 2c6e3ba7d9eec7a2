/*
 * Wraps a combined member lookup so that function lookups, property lookups and filtered listings
 * keep only the most specific member of each overridable group. The companion factory combines the
 * scopes of the given types and adds the wrapper only when there is more than one scope.
 */
package yg

import fh.d0_2
import ng.f_2
import of.m_2
import of.q0_2
import of.v0_2
import rg.selectMostSpecificInEachOverridableGroup

/**
 * Member scope over several types that keeps only the most specific member of each overridable group.
 */
class n_2 private constructor(private val b_5: String, private val c_4: h_2) : a_2() {

    override fun a(name: f_2, location: wf.b_2): Collection<v0_2> =
        super.a(name, location).selectMostSpecificInEachOverridableGroup { this }

    override fun c(name: f_2, location: wf.b_2): Collection<q0_2> =
        super.c(name, location).selectMostSpecificInEachOverridableGroup { this }

    @Suppress("UNCHECKED_CAST")
    override fun f(
        kindFilter: d_2,
        nameFilter: (f_2) -> Boolean
    ): Collection<m_2> {
        val baseResult = super.f(kindFilter, nameFilter)
        // Only elements of type of.a_2 go through selection. All other elements are appended
        // unchanged after the selected ones.
        val (callables, other) = baseResult.partition { it is of.a_2 }
        return (callables as List<of.a_2>).selectMostSpecificInEachOverridableGroup { this } + other
    }

    override fun i(): h_2 = c_4

    companion object {
        @JvmStatic
        fun a(message: String, types: Collection<d0_2>): h_2 {
            val scopes = nh.a_2.b(types.map { it.p() })
            val scope = b_2.d.b(message, scopes)
            return when {
                // With zero or one scope there are no overrides across scopes to collapse, so the
                // combined scope is returned without the wrapper.
                scopes.size <= 1 -> scope
                else -> n_2(message, scope)
            }
        }
    }
}
