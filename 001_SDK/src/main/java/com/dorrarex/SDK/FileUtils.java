/*
 * Static helpers for the SDK's stored state and identifiers: PNG encoding of bitmaps, MD5 hex
 * digests, time-plus-random IDs, and file storage through Java serialization. writeObject and
 * readObject store any Serializable value, while writeJsonObject and readJsonObject wrap a
 * JSONObject as a Base64 string in the same format, so each reader must be paired with its own
 * writer. Caught exceptions are printed and turn into null or a silent return rather than being
 * thrown.
 */
package com.dorrarex.SDK;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class FileUtils {
    /**
     * Compresses into memory; PNG is lossless, so the quality 100 has no effect. When
     * isNeedrecycle is true the bitmap is recycled after compression, and the caller must not use
     * it again.
     */
    public static byte[] bitmapToPng(Bitmap bitmap, boolean isNeedrecycle) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        if (isNeedrecycle) {
            bitmap.recycle();
        }

        byte[] buff = os.toByteArray();
        try {
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return buff;
    }

    /**
     * Encodes text to UTF-8 bytes and decodes them into a new String; a null text throws
     * NullPointerException.
     */
    public static String toUtf8(String text) {
        try {
            return new String(text.getBytes("UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the message's UTF-8 bytes, or null if hashing
     * fails, including for a null message.
     */
    public static String md5Hex(String message) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            byte[] bytes = message.getBytes("UTF-8");
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(bytes);
            byte[] digest = md5.digest();
            char[] hexChars = new char[digest.length * 2];
            int charIndex = 0;
            int byteIndex = 0;
            while (byteIndex < digest.length) {
                // The byte is sign-extended to int before the shift, so the mask keeps only the
                // high nibble: byte 0xA7 (-89) becomes 0xFFFFFFA7, >>> 4 gives 0x0FFFFFFA, and &
                // 15 gives 10, written as 'a', followed by the low nibble 7 as '7'.
                int high = digest[byteIndex] >>> 4 & 15;
                hexChars[charIndex++] = hexDigits[high];
                int low = 15 & digest[byteIndex];
                hexChars[charIndex++] = hexDigits[low];
                ++byteIndex;
            }

            return new String(hexChars);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a 46-character ID from 14 digits of the current local time and the 32-hex MD5 of a
     * random UUID, so IDs made in the same second differ in their random part. Locale.US keeps the
     * digits ASCII.
     */
    public static String generateId() {
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss", Locale.US);
        UUID uuid = UUID.randomUUID();
        return dateFormat.format(now) + md5Hex(uuid.toString());
    }

    public static String generateIdFromDate(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss", Locale.US);
        UUID uuid = UUID.randomUUID();
        return dateFormat.format(date) + md5Hex(uuid.toString());
    }

    public static String getCachePath(Context context) {
        String path = context.getCacheDir().getPath();
        Logger.debug("Dorrarex", "defaultConfigDocPath" + path);
        return path;
    }

    /**
     * Deletes any old file first, so a null object leaves no file at fileName. An IOException is
     * only printed, and the caller is not told.
     */
    public static void writeObject(String fileName, Object object) {
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }

        if (object == null) {
            return;
        }

        try {
            ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(file));
            os.writeObject(object);
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a missing or unreadable file or an unknown class. A file holding a
     * serialized null is deleted.
     */
    public static Object readObject(String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            Object object = null;
            try (FileInputStream fis = new FileInputStream(file); ObjectInputStream in = new ObjectInputStream(fis)) {
                Object result = in.readObject();
                if (result != null) {
                    object = result;
                } else {
                    file.delete();
                }

                return object;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            return null;
        }

        return null;
    }

    /**
     * Reads the Base64 string written by writeJsonObject, without line wraps. Returns null
     * for a missing file, an empty string or invalid JSON.
     */
    public static JSONObject readJsonObject(String fileName) {
        File file = new File(fileName);
        JSONObject readobj = null;
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file); ObjectInputStream in = new ObjectInputStream(fis)) {
                String base64Json = (String) in.readObject();
                if (base64Json.length() > 0) {
                    try {
                        byte[] jsonBytes = Base64.decode(base64Json.getBytes("UTF-8"), Base64.NO_WRAP);
                        readobj = new JSONObject(new String(jsonBytes, "UTF-8"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return readobj;

            } catch (IOException e) {
                e.printStackTrace();

            } catch (ClassNotFoundException e) {
                e.printStackTrace();

            }
        }

        return readobj;
    }

    /**
     * A null obj returns early and, unlike writeObject, leaves any existing file in place.
     * Otherwise the JSON text's UTF-8 bytes are Base64-encoded without line breaks and serialized
     * as one String.
     */
    public static void writeJsonObject(String fileName, JSONObject obj) {
        if (obj == null) {
            return;
        }

        try {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }

            ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(file));
            os.writeObject(Base64.encodeToString(obj.toString().getBytes("UTF-8"), Base64.NO_WRAP));
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
