/*
 * Keeps a list of entries that serves either as a callback registry or as a list of name-value
 * text. Kind 0, from the no-argument constructor, locks on a private object and prints with the
 * default toString. Kind 1 locks on the object the caller passes in and prints that object's
 * simple class name followed by the text entries.
 */
package unnamed

class ObserverRegistry private constructor(val kind: Int, val owner: Any) : CallbackRegistry {

    val entries: ArrayList<Any> = ArrayList()

    constructor() : this(kind = 0, owner = Any())

    constructor(toStringOwner: Any) : this(kind = 1, owner = toStringOwner)

    override fun register(propertyId: Int, callback: EntryCallback, key: EntryKey) {
        // Takes the owner's lock. In kind 1 this is the caller's own object, so other code
        // synchronizing on it also blocks registration.
        synchronized(owner) {
            entries.add(Registration(id = propertyId, entry = callback, key = key))
        }
    }

    /**
     * Fires the callback once for each registration holding an equal entry. A callback registered
     * twice fires twice; a callback never registered does not fire.
     */
    override fun notifyMatching(callback: EntryCallback) {
        synchronized(owner) {
            for (registration in entries) {
                val kq = registration as Registration
                if (kq.entry == callback) {
                    callback.fire()
                }
            }
        }
    }

    /**
     * For each registration, clears the key's slot for its id and then fires its entry. The list
     * is emptied only after all of them have run.
     */
    override fun disposeAll() {
        synchronized(owner) {
            for (registration in entries) {
                val kq = registration as Registration
                kq.key.assign(kq.id, null)
                kq.entry.fire()
            }
            entries.clear()
        }
    }

    /**
     * Adds a plain string without taking the lock. A null owner becomes the text "null" through
     * Kotlin's nullable toString.
     */
    fun addEntry(owner: Any?, key: String?) {
        entries.add(StringConcat.join(key, "=", owner.toString()))
    }

    override fun toString(): String {
        when (kind) {
            0 -> return super.toString()
            else -> {
                val sb = StringBuilder(100)
                    .append(owner.javaClass.simpleName)
                    .append('{')
                val count = entries.size
                for (index in 0 until count) {
                    // Casts each entry to String, so printing depends on the list holding only
                    // addEntry text. For example, an owner of class Foo with entries "a=1" and
                    // "b=2" prints Foo{a=1, b=2}.
                    sb.append(entries[index] as String)
                    if (index < count - 1) {
                        sb.append(", ")
                    }
                }
                sb.append('}')
                return sb.toString()
            }
        }
    }
}
