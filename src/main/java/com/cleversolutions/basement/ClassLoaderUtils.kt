package com.cleversolutions.basement

/**
 * Finds optional classes; null when a class is not on the classpath.
 */
object ClassLoaderUtils {
    /** Finds the class without initializing it. */
    fun findClass(name: String): Class<*>? = try {
        Class.forName(name, false, javaClass.classLoader)
    } catch (e: ClassNotFoundException) {
        null
    } catch (e: LinkageError) {
        null
    }

    /** Loads and initializes the class. */
    fun loadClass(name: String): Class<*>? = try {
        Class.forName(name)
    } catch (e: ClassNotFoundException) {
        null
    } catch (e: LinkageError) {
        null
    }
}
