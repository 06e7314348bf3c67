package se.valvifen.cellatlas.util

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment

import java.io.File
import java.io.FileOutputStream

/**
 * Saves pictures to be shared in the app's external Pictures folder, which the FileProvider's paths declare.
 */
object StorageUtil {
    @JvmStatic
    fun getSaveFilePath(context: Context, fileName: String): File {
        // Null when external storage is not available, which makes this throw.
        val folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        folder.mkdirs()
        return File(folder, fileName)
    }

    @JvmStatic
    fun saveImage(bitmap: Bitmap, path: String) {
        // use closes the stream even when compress throws. PNG is lossless, so the quality of 100
        // is ignored.
        FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
