/*
 * Stand-in for android-gif-drawable's GifDrawable (served, but its decoder is an Android native
 * library that cannot load under Robolectric). It decodes the file with Android's BitmapFactory,
 * so it shows the GIF's first frame, and throws IOException where the file is missing or no image.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(String filePath) throws IOException {
        super(Resources.getSystem(), decode(filePath));
    }

    private static Bitmap decode(String filePath) throws IOException {
        if (filePath == null || !new File(filePath).isFile()) {
            throw new FileNotFoundException(filePath);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            throw new IOException("Not an image: " + filePath);
        }
        return bitmap;
    }
}
