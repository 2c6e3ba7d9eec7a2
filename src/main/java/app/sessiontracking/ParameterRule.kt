/*
 * Keeps a process-wide set of parameter rules parsed from a server JSON string. loadRules clears
 * the registry and refills it, and getRules and getRuleNames return copies for readers. Each rule
 * exposes its name, key list and value through getters that return null when m3.a_2.d is true.
 */
package app.sessiontracking

import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet

class ParameterRule private constructor(private val name:String, private val keyRules: List<String>, private val valRule:String) {
    companion object Companion {
        /**
         * Copy-on-write, so readers iterate a snapshot while loadRules clears or adds. Equality is
         * by identity, since equals is not overridden.
         */
        private val registry = CopyOnWriteArraySet<ParameterRule>()
        fun getRegistry(): MutableSet<ParameterRule>? {
            if (m3.a_2.d(ParameterRule::class.java)) return null
            try {
                return registry
            } catch (t: Throwable) {
                m3.a_2.b(t, ParameterRule::class.java)
                return null
            }
        }

        private fun parseRules(rulesFromServer: JSONObject) {
            val iter = rulesFromServer.keys()
            while (iter.hasNext()) {
                val name = iter.next()
                // Each top-level key is a rule name; for example {"a":{"k":"x,y","v":"z"}} gives
                // name a, keys [x, y] and value z. Non-object entries and an empty "k" are
                // skipped, and a missing "v" becomes empty.
                val rule = rulesFromServer.optJSONObject(name)
                if (rule != null) {
                    val keys = rule.optString("k")
                    val value = rule.optString("v")
                    if (keys.isEmpty()) {
                        continue
                    }
                    getRegistry()!!.add(ParameterRule(name, keys.split(","), value))
                }
            }
        }

        fun loadRules(rulesFromServer: String) {
            try {
                // Clearing comes first, so malformed JSON leaves the registry empty and
                // onActivityResumed stops acting.
                getRegistry()!!.clear()
                parseRules(JSONObject(rulesFromServer))
            } catch (e: JSONException) {
                // no-op
            }
        }

        fun getRuleNames():Set<String?> {
            val result:MutableSet<String?> = HashSet();
            getRegistry()!!.forEach {
                result.add(it.getName());
            }
            return result
        }

        fun getRules():Set<ParameterRule> {
            return HashSet(getRegistry()!!)
        }
    }

    fun getName():String? {
        if(m3.a_2.d(this)) {
            return null;
        }
        try {
            return name
        } catch (t:Throwable) {
            m3.a_2.b(t, this)
            return null;
        }
    }

    fun getKeyRules():List<String>? {
        if(m3.a_2.d(this)) {
            return null;
        }
        try {
            return ArrayList(keyRules)
        } catch (t:Throwable) {
            m3.a_2.b(t, this)
            return null;
        }
    }

    fun getValueRule():String? {
        if(m3.a_2.d(this)) {
            return null;
        }
        try {
            return valRule
        } catch (t:Throwable) {
            m3.a_2.b(t, this)
            return null;
        }
    }
}
