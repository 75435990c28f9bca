// Stand-in for Cloud Firestore, which is not served here: a small in-memory document database with
// the calls Repository makes. Writes apply at once, and snapshot listeners fire when they are added
// and after each write that changes what they watch. Objects map to and from documents by their
// property names.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.UUID

/** Marks the property that receives the document's id; it is not stored in the document. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DocumentId

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface ListenerRegistration {
    fun remove()
}

class FieldValue private constructor(internal val applyTo: (Any?) -> Any?) {
    companion object {
        @JvmStatic
        fun arrayUnion(vararg elements: Any?) = FieldValue { old ->
            val list = (old as? List<*>).orEmpty()
            list + elements.filter { it !in list }
        }

        @JvmStatic
        fun arrayRemove(vararg elements: Any?) = FieldValue { old -> (old as? List<*>).orEmpty() - elements.toSet() }
    }
}

class FirebaseFirestore private constructor() {
    // Documents are replaced, never changed in place, so a listener can compare what it last saw.
    private val collections = mutableMapOf<String, MutableMap<String, Map<String, Any?>>>()
    private val listeners = mutableListOf<() -> Unit>()

    fun collection(path: String) = CollectionReference(this, path)

    fun batch() = WriteBatch()

    internal fun docs(path: String) = collections.getOrPut(path) { linkedMapOf() }

    internal fun write(path: String, id: String, data: Map<String, Any?>?) {
        if (data == null) docs(path).remove(id) else docs(path)[id] = data
        listeners.toList().forEach { it() }
    }

    internal fun <S> listen(read: () -> S, key: (S) -> Any?, listener: (S?, FirebaseFirestoreException?) -> Unit): ListenerRegistration {
        var last: Any? = Unit
        val check = {
            val snapshot = read()
            if (key(snapshot) != last) {
                last = key(snapshot)
                listener(snapshot, null)
            }
        }
        listeners += check
        check()
        return ListenerRegistration { listeners -= check }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val order: Comparator<DocumentSnapshot>? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun where(filter: (Map<String, Any?>) -> Boolean) = Query(db, path, filters + filter, order)

    fun whereEqualTo(field: String, value: Any?) = where { it[field] == value }

    fun whereArrayContains(field: String, value: Any) = where { (it[field] as? List<*>)?.contains(value) == true }

    // As in Firestore, one "in" filter takes at most 30 values.
    fun whereIn(field: String, values: List<Any?>): Query {
        require(values.size <= 30) { "Invalid Query. 'in' filters support a maximum of 30 elements in the value array." }
        return where { it[field] in values }
    }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query {
        // Documents lacking the field stay in the result, with a null key that sorts first when
        // ascending, unlike Firestore, which leaves out documents that lack the ordered field.
        val ascending = compareBy<DocumentSnapshot> { it.get(field) as? Comparable<*> }
        return Query(db, path, filters, if (direction == Direction.ASCENDING) ascending else ascending.reversed())
    }

    private fun snapshot(): QuerySnapshot {
        val documents = db.docs(path).filterValues { data -> filters.all { it(data) } }
            .map { (id, data) -> DocumentSnapshot(id, data) }
        return QuerySnapshot(order?.let(documents::sortedWith) ?: documents)
    }

    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    fun addSnapshotListener(listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit) =
        db.listen(::snapshot, { snapshot -> snapshot.documents.map { it.id to it.data } }, listener)
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(id: String) = DocumentReference(db, path, id)

    fun add(data: Any): Task<DocumentReference> {
        // The id here is 32 hex characters, while Firestore's automatic ids are 20 alphanumeric
        // characters.
        val reference = document(UUID.randomUUID().toString().replace("-", ""))
        reference.set(data)
        return Tasks.forResult(reference)
    }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, private val path: String, val id: String) {
    private fun snapshot() = DocumentSnapshot(id, db.docs(path)[id])

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun set(data: Any): Task<Void> {
        db.write(path, id, toData(data))
        return Tasks.forResult(null)
    }

    fun delete(): Task<Void> {
        db.write(path, id, null)
        return Tasks.forResult(null)
    }

    /** Each key is a field path: "memberStatuses.<uid>" sets one entry of that map. */
    fun update(data: Map<String, Any?>): Task<Void> {
        val document = db.docs(path)[id]?.toMutableMap()
            ?: return Tasks.forException(FirebaseFirestoreException("NOT_FOUND: No document to update: $path/$id"))
        data.forEach { (field, value) -> setPath(document, field.split('.'), value) }
        db.write(path, id, document)
        return Tasks.forResult(null)
    }

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        update((listOf(field, value) + moreFieldsAndValues).chunked(2).associate { (f, v) -> f as String to v })

    fun addSnapshotListener(listener: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit) =
        db.listen(::snapshot, { it.data }, listener)

    private fun setPath(map: MutableMap<String, Any?>, keys: List<String>, value: Any?) {
        val key = keys.first()
        map[key] = when {
            keys.size > 1 -> (map[key] as? Map<*, *>).orEmpty().mapKeys { it.key as String }.toMutableMap()
                .also { setPath(it, keys.drop(1), value) }
            value is FieldValue -> value.applyTo(map[key])
            else -> value
        }
    }

    private fun toData(data: Any): Map<String, Any?> =
        if (data is Map<*, *>) data.mapKeys { it.key as String }
        else fieldsOf(data.javaClass).filter { !it.isAnnotationPresent(DocumentId::class.java) }.associate { it.name to it.get(data) }
}

class WriteBatch internal constructor() {
    private val writes = mutableListOf<() -> Task<Void>>()

    fun update(reference: DocumentReference, field: String, value: Any?) = apply { writes += { reference.update(field, value) } }

    /**
     * The updates run one after another and stay applied even if a later one fails, unlike a
     * Firestore batch, which is atomic and keeps none of its writes when one update targets a
     * missing document.
     */
    fun commit(): Task<Void> = writes.map { it() }.firstOrNull { !it.isSuccessful } ?: Tasks.forResult(null)
}

class DocumentSnapshot internal constructor(val id: String, internal val data: Map<String, Any?>?) {
    fun get(field: String): Any? = data?.get(field)

    /**
     * A value of another type gives null here and in getLong below, whereas Firestore's getString
     * and getLong throw on a field of the wrong type.
     */
    fun getString(field: String) = get(field) as? String

    fun getLong(field: String) = (get(field) as? Number)?.toLong()

    /** Fills a new instance, made by the class's no-argument constructor, field by field. */
    fun <T> toObject(type: Class<T>): T? {
        val data = data ?: return null
        val instance = type.getDeclaredConstructor().newInstance()
        for (field in fieldsOf(type)) {
            if (field.isAnnotationPresent(DocumentId::class.java)) field.set(instance, id)
            else if (field.name in data) field.set(instance, data[field.name])
        }
        return instance
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) : Iterable<DocumentSnapshot> by documents {
    val isEmpty get() = documents.isEmpty()

    fun size() = documents.size

    fun <T> toObjects(type: Class<T>) = documents.mapNotNull { it.toObject(type) }
}

private fun fieldsOf(type: Class<*>): List<Field> =
    type.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }.onEach { it.isAccessible = true }
