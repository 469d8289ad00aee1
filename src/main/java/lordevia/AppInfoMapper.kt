/*
 * Converts any value, null included, to JSON text with one Gson instance per mapper.
 */
package lordevia

import com.google.gson.Gson

/**
 * Turns the TV-listing results into the JSON text that the Dart side decodes.
 */
class AppInfoMapper {
    private val gson = Gson()

    fun serialize(value: Any?): String = gson.toJson(value)
}
