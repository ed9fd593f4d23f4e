/*
 * Copies a finished video file into the shared Movies collection through MediaStore. It returns
 * the new content uri as a string and the source file size in bytes. The entry is inserted as
 * pending, filled from the file, then marked not pending. A failed copy deletes the entry, and
 * every failure, checked or not, reaches the caller unchanged through rethrow.
 */
package app.media;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

import kotlin.jvm.internal.Intrinsics;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Map;

public final class VideoGallerySaver {
    public static final VideoGallerySaver INSTANCE = new VideoGallerySaver();

    private VideoGallerySaver() {
    }

    public final Map saveVideoToGallery(Context ctx, String path, String name) {
        try {
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            Intrinsics.checkNotNullParameter(path, "path");
            Intrinsics.checkNotNullParameter(name, "name");
            File src = new File(path);
            if (!src.exists()) {
                throw new IllegalArgumentException("file missing: " + path);
            }
            ContentValues values = new ContentValues();
            // Display name is the given name, a dash, the current epoch seconds and .mp4, so
            // repeated saves of one name get distinct names.
            values.put("_display_name", name + '-' + (System.currentTimeMillis() / 1000) + ".mp4");
            values.put("mime_type", "video/mp4");
            values.put("relative_path", Environment.DIRECTORY_MOVIES + '/' + "Tem");
            // While pending, MediaStore keeps the item hidden from other apps until the update
            // below clears it.
            values.put("is_pending", 1);
            ContentResolver resolver = ctx.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IllegalStateException("MediaStore insert failed");
            }
            OutputStream outputStream = resolver.openOutputStream(uri);
            if (outputStream == null) {
                throw new IllegalStateException("could not open the gallery for writing");
            }
            // Each stream is closed with the pending failure attached, output last
            Throwable outputError = null;
            try {
                FileInputStream input = new FileInputStream(src);
                Throwable inputError = null;
                try {
                    ByteStreamsKt.copyTo(input, outputStream, 8192);
                } catch (Throwable th) {
                    inputError = th;
                    throw th;
                } finally {
                    CloseableKt.closeFinally(input, inputError);
                }
            } catch (Throwable th) {
                outputError = th;
                throw th;
            } finally {
                CloseableKt.closeFinally(outputStream, outputError);
                // A failed copy removes its pending row, so no partial video is left behind.
                if (outputError != null) {
                    resolver.delete(uri, null, null);
                }
            }
            // Reached only after a complete copy; clearing first means only is_pending is updated.
            values.clear();
            values.put("is_pending", 0);
            resolver.update(uri, values, null, null);
            // bytes reports the source file length, not a count taken from the copy.
            return MapsKt.mapOf(TuplesKt.to("uri", uri.toString()), TuplesKt.to("bytes", Long.valueOf(src.length())));
        } catch (Throwable th) {
            // Exceptions, including the missing-file and insert failures above, pass to the caller
            // as they are, not wrapped.
            throw rethrow(th);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable escape without a throws clause; the declared
        // return exists only so callers can write throw.
        throw (T) thrown;
    }
}
