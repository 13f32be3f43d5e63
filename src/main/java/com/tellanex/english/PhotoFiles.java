/*
 * Stores imported page photos in an app-private `photo-import` directory. `prepare` decodes a
 * content Uri within a size limit and applies its EXIF orientation. It flattens the image onto
 * white, encodes a JPEG of at most `MAX_BYTES` and writes it atomically under a random `page-`
 * name. Other methods only accept names that pass `file`. `encoded` returns upload bytes, rotated
 * if asked, `thumbnail` gives a small preview and `delete` removes a photo.
 */
package com.tellanex.english;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.AtomicFile;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

final class PhotoFiles {
    /**
     * `MAX_SIDE` limits the longest edge in pixels; `MAX_BYTES` limits each stored and encoded
     * JPEG.
     */
    static final int MAX_IMAGES = 10, MAX_BYTES = 2_000_000, MAX_SIDE = 2400;

    static File directory(Context context) {
        File directory = new File(context.getFilesDir(), "photo-import");
        directory.mkdirs();
        return directory;
    }

    static File file(Context context, String name) {
        // The name must be a prefix, 36 hex or hyphen characters (UUID text form) and `.jpg`, so
        // it cannot contain path separators.
        if (name == null || !name.matches("(?:camera-|page-)[a-f0-9-]{36}\\.jpg")) {
            throw new IllegalArgumentException("图片路径无效");
        }
        return new File(directory(context), name);
    }

    static String cameraName() { return "camera-" + UUID.randomUUID() + ".jpg"; }

    static Bitmap transform(Bitmap input, int exif, int extraRotation) {
        Matrix matrix = new Matrix();
        // The EXIF matrix is set first and the extra rotation is added after it: ROTATE_90 plus 90
        // gives 180.
        switch (exif) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
            case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
            case ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90); matrix.postScale(-1, 1); }
            case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
            case ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(90); matrix.postScale(1, -1); }
            case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270);
            default -> {}
        }
        matrix.postRotate(extraRotation);
        // The input is returned unchanged when nothing changes; otherwise it is recycled, so
        // callers must use only the returned bitmap.
        if (matrix.isIdentity()) return input;
        Bitmap output = Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), matrix, true);
        if (output != input) input.recycle();
        return output;
    }

    static String prepare(Context context, Uri source) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the size, without pixels; the stream is reopened for each pass
        // because decoding uses it up.
        bounds.inJustDecodeBounds = true;
        try (java.io.InputStream input = context.getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || (long)bounds.outWidth * bounds.outHeight > 160_000_000L) {
            throw new java.io.IOException("图片无法读取或尺寸过大，请换一张照片。");
        }
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try (java.io.InputStream input = context.getContentResolver().openInputStream(source)) {
            orientation = new ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignored) {}
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        // Doubles the sample size until the longest side fits: 6000 px gives 3000 > 2400 at 2,
        // then 1500 at 4.
        while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > MAX_SIDE) {
            decode.inSampleSize *= 2;
        }
        Bitmap decoded;
        try (java.io.InputStream input = context.getContentResolver().openInputStream(source)) {
            decoded = BitmapFactory.decodeStream(input, null, decode);
        }
        if (decoded == null) throw new java.io.IOException("无法解码图片，请选择 JPG、PNG 或常见照片格式。");
        try {
            // Guards against a decoded bitmap still larger than `MAX_SIDE`: 3000x2000 scales by
            // 0.8 to 2400x1600.
            if (Math.max(decoded.getWidth(), decoded.getHeight()) > MAX_SIDE) {
                float scale = (float)MAX_SIDE / Math.max(decoded.getWidth(), decoded.getHeight());
                Bitmap scaled = Bitmap.createScaledBitmap(decoded,
                        Math.max(1, Math.round(decoded.getWidth() * scale)),
                        Math.max(1, Math.round(decoded.getHeight() * scale)), true);
                if (scaled != decoded) decoded.recycle();
                decoded = scaled;
            }
            decoded = transform(decoded, orientation, 0);
            // RGB_565 has no alpha, and the white fill makes transparent areas white in the JPEG.
            Bitmap opaque = Bitmap.createBitmap(decoded.getWidth(), decoded.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(opaque);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(decoded, 0, 0, null);
            decoded.recycle();
            decoded = opaque;
            byte[] bytes = jpeg(opaque);
            String name = "page-" + UUID.randomUUID() + ".jpg";
            // `AtomicFile` writes to a temporary file and renames it at finish; `failWrite` throws
            // away the partial file.
            AtomicFile output = new AtomicFile(file(context, name));
            FileOutputStream stream = null;
            try {
                stream = output.startWrite();
                stream.write(bytes);
                output.finishWrite(stream);
            } catch (Exception error) {
                if (stream != null) output.failWrite(stream);
                throw error;
            }
            return name;
        } finally {
            // Recycles whatever `decoded` holds last, including the opaque bitmap after its bytes
            // have been encoded.
            decoded.recycle();
        }
    }

    static byte[] jpeg(Bitmap bitmap) throws java.io.IOException {
        // Tries lower qualities in turn and keeps the first result within `MAX_BYTES`; if none
        // fits, it throws.
        for (int quality : new int[]{90, 82, 72, 60}) {
            java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                throw new java.io.IOException("图片压缩失败");
            }
            if (output.size() <= MAX_BYTES) return output.toByteArray();
        }
        throw new java.io.IOException("图片内容过大，请裁切到文章区域后重试。");
    }

    static byte[] encoded(Context context, String name, int extraRotation)
            throws java.io.IOException {
        File source = file(context, name);
        // Files over `MAX_BYTES` are rejected, the same cap `prepare` uses when writing.
        if (!source.isFile() || source.length() > MAX_BYTES) {
            throw new java.io.IOException("导入照片已丢失，请重新选择。");
        }
        if (extraRotation == 0) {
            // With no rotation the stored JPEG is sent as it is, without being encoded again.
            return java.nio.file.Files.readAllBytes(source.toPath());
        }
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
        if (bitmap == null) throw new java.io.IOException("图片无法读取");
        bitmap = transform(bitmap, ExifInterface.ORIENTATION_NORMAL, extraRotation);
        try {
            return jpeg(bitmap);
        } finally {
            bitmap.recycle();
        }
    }

    static Bitmap thumbnail(Context context, String name, int extraRotation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at one eighth of the width and height for a cheap preview.
        options.inSampleSize = 8;
        Bitmap bitmap = BitmapFactory.decodeFile(file(context, name).getAbsolutePath(), options);
        return bitmap == null ? null : transform(bitmap, ExifInterface.ORIENTATION_NORMAL, extraRotation);
    }

    static void delete(Context context, String name) {
        // Invalid names are ignored, as is the result of the delete.
        try { file(context, name).delete(); } catch (IllegalArgumentException ignored) {}
    }
}
