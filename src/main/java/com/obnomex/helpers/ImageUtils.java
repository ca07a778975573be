/*
 * Static helpers used by the screens; the only thing kept between calls is the picked-photo file
 * on disk. The photo flow runs in order: an image picker is given getPickedImageUri as its output,
 * then after its result getPickedImage or downloadPreview copies that file through copyPickedImage
 * into a new, uniquely named file and decodes it for display. Writing and reading both place the
 * file in the directory getImageDir chooses. The other methods are independent view tweaks and
 * display measurements.
 */
package com.obnomex.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.obnomex.sparks.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * View and image helpers shared by the screens: keyboard and search view, count badges, text
 * line limits, header photos, compass arrows, screen sizes and the picked photo.
 */
public final class ImageUtils {

    /**
     * Name of the file the image pickers write the chosen photo to (see getPickedImageUri).
     */
    private static final String PICKED_IMAGE_NAME = "picked_image.jpg";

    /**
     * Not instantiable; every member is static.
     */
    private ImageUtils() {
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hide the keyboard however it was opened; the window token ties the request to
        // the view's window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.clearFocus();
    }

    /**
     * Hides the keyboard of the view that has the focus in the given activity, if any.
     */
    public static void hideSoftKeyboard(Context context) {
        // The context must be an Activity, or the cast throws ClassCastException; when no view has
        // focus there is nothing to hide.
        View focus = ((Activity) context).getCurrentFocus();
        if (focus != null) {
            hideKeyboard(focus);
        }
    }

    /**
     * Opens the search field so the user can type straight away.
     */
    public static void focusView(SearchView searchView) {
        // setIconified(false) expands the collapsed search icon into its text field.
        searchView.setIconified(false);
    }

    /**
     * Dark query text and grey hint in the search field of the (light) action bar.
     */
    public static void styleSearchView(View searchView) {
        // The id belongs to ActionBarSherlock's search view layout; when the view has no such
        // child, or it is not a TextView, nothing changes.
        View text = searchView.findViewById(com.actionbarsherlock.R.id.abs__search_src_text);
        if (text instanceof TextView) {
            ((TextView) text).setTextColor(Color.BLACK);
            ((TextView) text).setHintTextColor(Color.GRAY);
        }
    }

    /**
     * A small red circle with the count drawn on it in white.
     */
    public static BitmapDrawable countBadge(Context context, int count) {
        float density = context.getResources().getDisplayMetrics().density;
        // 22 dp in pixels; e.g. density 2 gives a 44 px square with 24 px text.
        int size = (int) (22 * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        // Centre and radius are both half the size, so the circle fills the square bitmap.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(12 * density);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        // The baseline is moved down by half the text height, so the digits sit in the middle.
        float y = size / 2f - (paint.descent() + paint.ascent()) / 2f;
        // Align.CENTER centres the text on x; the text size is fixed whatever the number of
        // digits.
        canvas.drawText(String.valueOf(count), size / 2f, y, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Puts the badge on the right of the text and keeps the other three compound drawables.
     */
    public static void setBadge(TextView textView, BitmapDrawable badge) {
        // The array is ordered left, top, right, bottom, and only index 2 is replaced.
        Drawable[] drawables = textView.getCompoundDrawables();
        // WithIntrinsicBounds sizes each drawable to its own dimensions, so the badge needs no
        // setBounds.
        textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], badge, drawables[3]);
    }

    /**
     * Collapses the text to the given number of lines, ending with "..."; a tap shows all of it
     * and the next tap collapses it again.
     */
    public static void setMaxLines(final TextView textView, final int lines) {
        // The collapsed state is applied at once; the listener below starts with expanded false to
        // match it.
        textView.setMaxLines(lines);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // Replaces any click listener the view already had.
        textView.setOnClickListener(new View.OnClickListener() {
            private boolean expanded;

            @Override
            public void onClick(View v) {
                // Each tap flips the state; Integer.MAX_VALUE lifts the line limit and a null
                // ellipsize stops the cut.
                expanded = !expanded;
                textView.setMaxLines(expanded ? Integer.MAX_VALUE : lines);
                textView.setEllipsize(expanded ? null : TextUtils.TruncateAt.END);
            }
        });
    }

    /**
     * Header photo of a detail screen: screen wide, showing the placeholder until the photo loads.
     */
    public static void setupImageView(Context context, ImageView imageView) {
        // The view must already have layout params (see fitToScreen).
        fitToScreen(context, imageView);
        imageView.setImageResource(R.drawable.ic_park_list_placeholder);
    }

    /**
     * Makes the image as wide as the screen; its height follows the image's own proportions.
     */
    public static void fitToScreen(Context context, ImageView imageView) {
        // Null when the view has no layout params yet, and the next line then throws
        // NullPointerException.
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = getScreenWidth(context);
        // With adjustViewBounds the wrapped height follows the image's aspect ratio at the fixed
        // width, and FIT_CENTER scales the whole image in without cropping.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        imageView.setLayoutParams(params);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Turns a compass arrow to the given bearing in degrees (clockwise).
     */
    public static void rotateImage(double degrees, ImageView imageView) {
        // Absolute: it replaces any earlier rotation rather than adding to it, turning around the
        // view's pivot, by default its centre.
        imageView.setRotation((float) degrees);
    }

    public static Bitmap decodeBitmap(Context context, Uri uri) throws IOException {
        // Decodes at full resolution through the content resolver and throws IOException when the
        // URI cannot be opened.
        return MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
    }

    public static int getScreenWidth(Context context) {
        // In pixels, for the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Height of the system status bar in pixels, 0 when the system does not tell it.
     */
    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the system has no such dimen, hence the check.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Where the image pickers (request code 23123) have the chosen photo written
     * (MediaStore.EXTRA_OUTPUT), so it can be read back after the result.
     */
    public static Uri getPickedImageUri(Context context) {
        // Always the same name, so each pick overwrites the previous one; the copies made by
        // copyPickedImage keep earlier photos.
        return Uri.fromFile(new File(getImageDir(context), PICKED_IMAGE_NAME));
    }

    /**
     * After a photo was picked: copies it into a cache file of its own, shows it on the button
     * and returns that file (null when the photo cannot be read).
     */
    public static File getPickedImage(Context context, ImageButton button) {
        // Copying first gives the caller a file the next pick will not overwrite.
        File file = copyPickedImage(context);
        if (file != null) {
            try {
                // When the copy cannot be decoded the button keeps its old image, but the file is
                // still returned.
                button.setImageBitmap(decodeBitmap(context, Uri.fromFile(file)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * After a photo was picked: copies it into a cache file and shows it in a dialog with the
     * given title. OK hands the file to listener.onDownloaded; cancel, or a photo that cannot be
     * read, calls listener.onFailed. Returns the file (null when the photo cannot be read).
     */
    public static File downloadPreview(Context context, String title,
            final AppUtils.ImageDownloadListener listener) {
        // Unreadable photo: the listener fails at once and no dialog is shown.
        final File file = copyPickedImage(context);
        if (file == null) {
            listener.onFailed();
            return null;
        }
        ImageView preview = new ImageView(context);
        // Keeps the photo's proportions inside the dialog.
        preview.setAdjustViewBounds(true);
        try {
            // A decode failure leaves the preview empty; the dialog still opens and OK still hands
            // over the file.
            preview.setImageBitmap(decodeBitmap(context, Uri.fromFile(file)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(preview)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK dismisses without cancelling, so onFailed never follows onDownloaded.
                        listener.onDownloaded(file);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel rather than dismiss, so the cancel listener below runs and
                        // reports onFailed.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The back key cancels the dialog too, so it also ends here.
                        listener.onFailed();
                    }
                })
                .show();
        // Returned at once, before the user has chosen; the listener carries the decision.
        return file;
    }

    private static File getImageDir(Context context) {
        // Null when external storage is not available, and then the app's internal cache dir is
        // used.
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    private static File copyPickedImage(Context context) {
        // The current time in milliseconds gives each copy its own name.
        File file = new File(getImageDir(context), "photo_" + System.currentTimeMillis() + ".jpg");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(getPickedImageUri(context));
            out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // Returned before the finally block closes both streams.
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            // Null on any read or write failure.
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
