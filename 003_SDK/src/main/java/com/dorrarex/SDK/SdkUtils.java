/*
 * Static helpers used across the SDK: PNG encoding of bitmaps, MD5 hex digests and time-prefixed
 * random ids, Java object serialization to files, Base64-wrapped JSON files, query-string parsing,
 * dp-to-pixel conversion, asset bitmap loading and zip extraction. None keeps state between calls.
 * Most failures are caught and printed or logged, and the method then returns null, an empty
 * result or nothing, so callers must check results rather than expect exceptions.
 */
package com.dorrarex.SDK;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkUtils {
    /**
     * PNG is lossless, so the quality value of 100 is ignored. When recycle is true, the caller's
     * bitmap cannot be used after this call.
     */
    public static  byte[] bitmapToPng(Bitmap bitmap,boolean recycle){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG,100, baos);
        if(recycle){
            bitmap.recycle();
        }
        byte[] result = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Encodes to UTF-8 bytes and decodes them again; for well-formed text the result equals the
     * input, while characters that cannot be encoded, such as unpaired surrogates, come back as
     * replacements. A null argument throws NullPointerException.
     */
    public static String normalizeUtf8(String str) {
        String ret = null;
        try {
            ret = new String(str.getBytes("UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String md5Hex(String src) {
        char hexArray[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            byte[] btInput = src.getBytes("UTF-8");
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(btInput);
            byte[] md = mdInst.digest();
            char str[] = new char[md.length * 2];
            int k = 0;
            for (byte b : md) {
                // The shift binds before the mask, and the mask drops sign-extended bits: byte
                // 0xAB becomes int 0xFFFFFFAB, is shifted to 0x0FFFFFFA and masked to 0xA for 'a',
                // then 0xB gives 'b'. A 16-byte digest yields 32 characters.
                str[k++] = hexArray[b >>> 4 & 0xf];
                str[k++] = hexArray[b & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The id is the current time as 14 digits, with the hour in the 12-hour form hh, followed by
     * the 32-character MD5 hex of a random UUID, 46 characters in all.
     */
    public static String generateId() {
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss",
                Locale.US);
        UUID uuid = UUID.randomUUID();
        return sdf.format(now) + md5Hex(uuid.toString());
    }

    /**
     * Same layout as generateId but uses the caller's time, so the prefix is deterministic and
     * only the hash part is random.
     */
    public static String generateIdFor(Date now) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss",
                Locale.US);
        UUID uuid = UUID.randomUUID();
        return sdf.format(now) + md5Hex(uuid.toString());
    }
    public static String getCacheDirPath(Context context) {
        File defaultCacheDir = context.getCacheDir();
        String defaultConfigDocPath = defaultCacheDir.getPath();
        Logger.debug("Dorrarex", "defaultConfigDocPath" +defaultConfigDocPath);
        return defaultConfigDocPath;
    }
    /**
     * Any existing file is deleted before the null check, so a null object clears the file. An
     * IOException, including one for a non-serializable object, is printed and not rethrown.
     */
    public static void writeObject( String configDoc,Object object){
        File tmpFile = new File(configDoc);
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
        if(object == null){
            return;
        }
        try {
            ObjectOutputStream os = new ObjectOutputStream(
                    new FileOutputStream(tmpFile));
            os.writeObject(object);
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    /**
     * Returns null when the file is missing, cannot be read or deserialized, or holds a null
     * object; in that last case the file is also deleted.
     */
    public static Object readObject(String configDoc) {
        File file = new File(configDoc);
        Object obj = null;
        if (file.exists()) {
            ObjectInputStream is=null;
            try (FileInputStream in = new FileInputStream(file)) {
                is = new ObjectInputStream(in);
                Object readObject = is.readObject();
                if (readObject != null) {
                   obj = readObject;
                } else {
                    file.delete();
                }
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    /**
     * Reads the format writeJsonObject produces: one serialized String holding the Base64
     * encoding, without line wrapping, of the UTF-8 JSON text. An empty string, bad JSON or a
     * missing file gives null.
     */
    public static JSONObject readJsonObject(String configDoc) {
        File file = new File(configDoc);
        JSONObject obj = null;
        if (file.exists()) {
            ObjectInputStream is=null;
            try (FileInputStream in = new FileInputStream(file)) {
                is = new ObjectInputStream(in);
                String readObject = (String) is.readObject();
                if (readObject.length() > 0) {
                    try {
                        byte[] decode = Base64.decode(readObject.getBytes("UTF-8"), Base64.NO_WRAP);
                        obj =new JSONObject(new String(decode, "UTF-8"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }
    /**
     * Unlike writeObject, a null object returns before the file is touched, so the previous
     * contents stay in place.
     */
    public static void writeJsonObject( String configDoc,JSONObject object)
    {
        if(object == null){
            return;
        }
        try {
            File tmpFile = new File(configDoc);
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            ObjectOutputStream os = new ObjectOutputStream(
                    new FileOutputStream(tmpFile));
            String content =
                    Base64.encodeToString(object.toString().getBytes("UTF-8"), Base64.NO_WRAP);
            os.writeObject(content);
            os.close();
        } catch (IOException e) {

            e.printStackTrace();
        }

    }

    /**
     * Parses a query such as "a=1&b=x%20y" into {a=1, b=x y}, percent-decoding values only. Pairs
     * without a value, and values with bad escapes, are skipped; a value holding '=' keeps only
     * its first segment, so "k=a=b" maps k to a. A null url gives an empty map.
     */
    public  static Map parseQuery(String url) {
        Map params = new HashMap();
        String[] items = null;
        if (url != null) {
            // The split happens only when '&' appears after index 0, so "&a=1" takes the
            // single-pair path instead and yields the key "&a".
            if (url.indexOf('&') > 0) {
                items = url.split("&");
                for (String item : items) {
                    String[] pair = item.split("=");
                    if(pair.length > 1){
                        String value = null;
                        try {
                            value = URLDecoder.decode(pair[1], "utf-8");
                            if(value != null){
                                params.put(pair[0], value);
                            }
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                items = url.split("=");
                String value = null;
                try {
                   value  = items.length > 1 ? URLDecoder.decode(items[1], "utf-8") : null;
                    if (value != null) {
                        params.put(items[0], value);
                    }
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                }

            }
        } else {
            return new HashMap();
        }
        return params;
    }

    public static int dpToPx(Activity context, double dpValue) {
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Truncates dp times densityDpi to an int, then divides by 160 with integer division: 10
        // dp at 480 dpi gives 4800/160 = 30, and 1.5 dp at 240 dpi gives 360/160 = 2.
        return (int)(dpValue * metrics.densityDpi)/DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * Returns null when the asset cannot be opened or BitmapFactory cannot decode it.
     */
    public static Bitmap loadAssetBitmap(Activity context,String name){
        Bitmap bitmap = null;
        try {
            InputStream bm = context.getAssets().open(name);
            bitmap = BitmapFactory.decodeStream(bm);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Unpacks the zip into destDir on the calling thread, then runs onDone when it is not null.
     * A failure is logged and onDone is not run.
     */
    public static void unzip(File zip, String destDir, Runnable onDone) {
        try {
            ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Each entry name is resolved relative to destDir; directories are created and
                // files are overwritten, and parent folders are made first because a file entry
                // may come before its directory entry.
                File out = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                FileOutputStream os = new FileOutputStream(out);
                int read;
                while ((read = in.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
                os.close();
            }
            in.close();
        } catch (IOException e) {
            Logger.errorWithThrowable("Dorrarex", "unzip failed: " + zip, e);
            return;
        }
        if (onDone != null) {
            onDone.run();
        }
    }
}
