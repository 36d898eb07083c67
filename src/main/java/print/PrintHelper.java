package print;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Draws laid-out views to bitmaps, prints bitmaps and saves them as PNG pictures.
 */
public class PrintHelper {

    private static final String TAG = "PrintHelper";
    private static final PrintHelper INSTANCE = new PrintHelper();

    private PrintHelper() {
    }

    public static PrintHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The view, already measured and laid out, drawn at its measured size (at least 1x1).
     */
    public Bitmap drawViewToBitmap(View v) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getMeasuredWidth()),
                Math.max(1, v.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A picture of the view as it is on screen.
     */
    public Bitmap captureView(View v) {
        return drawViewToBitmap(v);
    }

    /**
     * Hands the bitmap, scaled to fit the page, to the system print dialog. A copy is printed,
     * since the page is drawn later and the caller may recycle its bitmap right away.
     */
    public void printBitmap(Activity activity, Bitmap bitmap, String jobName, String fileName) {
        androidx.print.PrintHelper helper = new androidx.print.PrintHelper(activity);
        helper.setScaleMode(androidx.print.PrintHelper.SCALE_MODE_FIT);
        helper.printBitmap(jobName + " - " + fileName, bitmap.copy(Bitmap.Config.ARGB_8888, false));
    }

    /**
     * Saves the bitmap as a PNG in the app's pictures folder, named by the current time. Returns
     * the file, or null when it could not be written.
     */
    public File saveBitmap(Activity activity, Bitmap bitmap) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = activity.getFilesDir();
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, "sleep_tracker_" + stamp + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            Log.i(TAG, "Saved " + file.getAbsolutePath());
            return file;
        } catch (IOException e) {
            Log.e(TAG, "Could not save " + file.getAbsolutePath(), e);
            return null;
        }
    }
}
