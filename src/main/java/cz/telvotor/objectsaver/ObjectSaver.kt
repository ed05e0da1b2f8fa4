/*
 * Persists objects as Gson JSON in one private preferences file keyed by class name: save writes,
 * find reads back and remove deletes. Because the key is the class name, each class has a single
 * slot.
 */
package cz.telvotor.objectsaver

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * Keeps one object of each class as Gson JSON in shared preferences, under the class's full name.
 */
class ObjectSaver(context: Context) {

    val preferences: SharedPreferences =
        context.getSharedPreferences("objectsaver", Context.MODE_PRIVATE)

    val gson = Gson()

    /**
     * Returns null when nothing of class T is stored.
     */
    inline fun <reified T> find(): T? =
        preferences.getString(T::class.java.name, null)?.let { gson.fromJson(it, T::class.java) }

    inline fun <reified T> remove() {
        preferences.edit().remove(T::class.java.name).apply()
    }
}

/**
 * Stores this object under its runtime class's name, replacing the one stored before.
 */
fun <T : Any> T.save(saver: ObjectSaver) {
    // The key is the runtime class, so a subclass instance saved here is not found by find on its
    // supertype.
    saver.preferences.edit().putString(this::class.java.name, saver.gson.toJson(this)).apply()
}

/**
 * Gson JSON of any value; null gives "null".
 */
fun toJson(data: Any?): String = Gson().toJson(data)
