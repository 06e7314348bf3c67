/*
 * Builds a share chooser for an image: the bitmap is written to a file from StorageUtil, turned
 * into a content URI through FileProvider, and attached as a PNG stream. The subject and text come
 * from string resources. The caller gets the chooser intent back and starts it itself.
 */
package se.valvifen.cellatlas.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import se.valvifen.cellatlas.R;

public class ShareUtils
{
    public static Intent startShareLunchIntent(Context context, Bitmap bitmap)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_highscore_subject));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_highscore_text));
        // The app that receives the share needs this grant to read the content URI attached below.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        File imageFile = StorageUtil.getSaveFilePath(context, HIGH_SCORE_PIE_FILENAME);
        StorageUtil.saveImage(bitmap, imageFile.getAbsolutePath());
        Uri imageUri =
            FileProvider.getUriForFile(context, "se.valvifen.cellatlas.fileprovider", imageFile);

        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        return Intent.createChooser(intent, context.getString(R.string.share_highscore_picker_title));
    }

    private static final String HIGH_SCORE_PIE_FILENAME = "highscore.png";
}
