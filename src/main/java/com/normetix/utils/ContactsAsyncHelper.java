/*
 * Sets the placeholder image at once, then reads the contact's photo on a new thread and posts the
 * decoded bitmap back to the main looper to show it; when there is no contact URI, no photo or a
 * read error, the view keeps what it showed.
 */
package com.normetix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.normetix.models.CallerInfo;

import java.io.InputStream;

/** Loads a contact's photo off the main thread and puts it in an image view. */
public class ContactsAsyncHelper {

    /** The photo of the caller's contact, or the placeholder (-1: leave the view as it is). */
    public static void updateImageViewWithContactPhotoAsync(final Context context, final ImageView view,
                                                             final CallerInfo callerInfo, final int placeholder) {
        if (placeholder != -1) {
            view.setImageResource(placeholder);
        }
        // Without a contact URI there is nothing to load, so the placeholder or the old image
        // stays.
        if (callerInfo == null || callerInfo.contactContentUri == null) {
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap photo = null;
            // Passing true asks for the high-resolution photo where one exists; the stream is
            // closed when the block ends.
            try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(
                    context.getContentResolver(), callerInfo.contactContentUri, true)) {
                if (in != null) {
                    photo = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                Log.w("ContactsAsyncHelper", "No photo for " + callerInfo.contactContentUri);
            }
            final Bitmap loaded = photo;
            if (loaded != null) {
                // Views may only be changed on the main thread, hence the post.
                main.post(() -> view.setImageBitmap(loaded));
            }
        }).start();
    }
}
