/*
 * Writes and reads single Java-serialized objects to and from files, and checks a file's location
 * and access. serialize creates a missing parent directory before writing.
 */
package com.garsavex.extensions.java.file

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

private inline fun <reified T : Serializable> File.deserialize(): T? {
    return if (exists()) {
        val toReturn = ObjectInputStream(FileInputStream(this)).use { inputStream ->
            inputStream.readObject()
        }
        // T is reified, so this check runs at runtime; an object of another type gives null, as a
        // missing file does.
        if (toReturn is T) {
            toReturn
        } else null
    } else null
}

fun <T : Serializable> File.serialize(serializable: T) {
    // Make sure the containing directory exists before writing the file itself
    val parent = parentFile
    // Writing goes ahead only when the file exists, has no parent, or has a parent that exists or
    // is created; if mkdirs fails, nothing is written and no error is raised.
    if (exists() || parent == null || parent.exists() || parent.mkdirs()) {
        ObjectOutputStream(FileOutputStream(this)).use { outPutStream ->
            outPutStream.writeObject(serializable)
            outPutStream.flush()
        }
    }
}

object Files {

// Anything outside internal (/data/) and emulated storage is treated as removable
@JvmStatic
fun isRemovable(file: File) = !file.absolutePath.startsWith("/data/") && !file.path.contains("/emulated/")

/**
 * True only when the file exists and can be both read and written.
 */
@JvmStatic
fun isFullyAccessible(file: File) = file.exists() && file.canRead() && file.canWrite()
}
