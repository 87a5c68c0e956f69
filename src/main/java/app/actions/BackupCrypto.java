package app.actions;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Writes and reads PIN-encrypted backups of the three preference files listed below.
 */
public abstract class BackupCrypto {
    public static final List<String> PREFS_FILES = ArraysKt.asList(new String[]{"obnovan", "obnovan_rules", "obnovan_usage"});

    public static byte[] exportBackup(Context ctx, String pin) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        Intrinsics.checkNotNullParameter(pin, "pin");
        JSONObject jSONObject = new JSONObject();
        for (String str : (List<String>) PREFS_FILES) {
            SharedPreferences prefs = ctx.getSharedPreferences(str, Context.MODE_PRIVATE);
            JSONObject jSONObject2 = new JSONObject();
            Map<String, ?> all = prefs.getAll();
            Intrinsics.checkNotNullExpressionValue(all, "getAll(...)");
            for (Map.Entry entry : all.entrySet()) {
                String str2 = (String) entry.getKey();
                Object value = entry.getValue();
                if (value instanceof String) {
                    jSONObject2.put(str2, value);
                } else if (value instanceof Boolean) {
                    jSONObject2.put(str2, ((Boolean) value).booleanValue());
                } else if (value instanceof Integer) {
                    jSONObject2.put(str2, ((Number) value).intValue());
                } else if (value instanceof Long) {
                    jSONObject2.put(str2, new JSONObject().put("__long", ((Number) value).longValue()));
                } else if (value instanceof Float) {
                    // Wrapped like longs, since a whole-number float would be written as "2" and
                    // read back as an int.
                    jSONObject2.put(str2, new JSONObject().put("__float", ((Number) value).doubleValue()));
                } else if (value instanceof Set) {
                    // Sets are wrapped as {"__set": [...]} so import can tell them from strings.
                    // Value types other than those listed are dropped.
                    jSONObject2.put(str2, new JSONObject().put("__set", new JSONArray((Collection) value)));
                }
            }
            jSONObject.put(str, jSONObject2);
        }
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(1, new SecretKeySpec(deriveKey(pin, salt), "AES"), new GCMParameterSpec(128, iv));
        // The salt is also bound as AAD, so altering it in the file fails the tag check. Import
        // must add the same AAD before doFinal.
        cipher.updateAAD(salt);
        String string = jSONObject.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        byte[] bytes = string.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        byte[] cipherText = cipher.doFinal(bytes);
        byte[] bytes2 = "OLBK1".getBytes(Charsets.US_ASCII);
        Intrinsics.checkNotNullExpressionValue(bytes2, "getBytes(...)");
        // layout: magic | salt | iv | ciphertext
        byte[] header = ArraysKt.plus(ArraysKt.plus(bytes2, salt), iv);
        Intrinsics.checkNotNull(cipherText);
        return ArraysKt.plus(header, cipherText);
    }

    public static void importBackup(Context ctx, byte[] bytes, String pin) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, JSONException {
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        Intrinsics.checkNotNullParameter(pin, "pin");
        // 49 bytes is the smallest valid file: 5 magic + 16 salt + 12 IV + a 16-byte GCM tag with
        // no ciphertext body.
        if (bytes.length < 49 || !StringsKt.startsWith(new String(ArraysKt.copyOfRange(bytes, 0, 5), Charsets.US_ASCII), "OLBK1", false)) {
            throw new IllegalArgumentException("Not a ObnoVan backup file");
        }
        // These offsets must match the export layout: salt at 5 to 21, IV at 21 to 33, ciphertext
        // plus tag from 33 on.
        byte[] salt = ArraysKt.copyOfRange(bytes, 5, 21);
        byte[] iv = ArraysKt.copyOfRange(bytes, 21, 33);
        byte[] cipherText = ArraysKt.copyOfRange(bytes, 33, bytes.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(2, new SecretKeySpec(deriveKey(pin, salt), "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(salt);
        byte[] plainText;
        try {
            plainText = cipher.doFinal(cipherText);
        } catch (Exception unused) {
            // A wrong PIN and a tampered file both fail the GCM tag, so the two cannot be told
            // apart.
            throw new IllegalArgumentException("Wrong PIN or corrupted backup");
        }
        Intrinsics.checkNotNull(plainText);
        JSONObject jSONObject = new JSONObject(new String(plainText, Charsets.UTF_8));
        for (String str : (List<String>) PREFS_FILES) {
            if (jSONObject.has(str)) {
                JSONObject jSONObject2 = jSONObject.getJSONObject(str);
                SharedPreferences prefs = ctx.getSharedPreferences(str, Context.MODE_PRIVATE);
                SharedPreferences.Editor editorEdit = prefs.edit();
                // All existing keys are removed before the backup's keys are written; files absent
                // from the backup stay untouched. Removals are queued first, so a key in both ends
                // with the backup value.
                Iterator it = CollectionsKt.toSet(prefs.getAll().keySet()).iterator();
                while (it.hasNext()) {
                    editorEdit.remove((String) it.next());
                }
                Iterator<String> itKeys = jSONObject2.keys();
                Intrinsics.checkNotNullExpressionValue(itKeys, "keys(...)");
                while (itKeys.hasNext()) {
                    String next = itKeys.next();
                    Object value = jSONObject2.get(next);
                    if (value instanceof String) {
                        editorEdit.putString(next, (String) value);
                    } else if (value instanceof Boolean) {
                        editorEdit.putBoolean(next, ((Boolean) value).booleanValue());
                    } else if (value instanceof Integer) {
                        editorEdit.putInt(next, ((Number) value).intValue());
                    } else if (value instanceof Long) {
                        editorEdit.putLong(next, ((Number) value).longValue());
                    } else if (value instanceof Double) {
                        // JSON parsing yields Double for decimals, so floats in files written
                        // before floats were wrapped come back here and are narrowed by putFloat.
                        editorEdit.putFloat(next, (float) ((Number) value).doubleValue());
                    } else if ((value instanceof JSONObject) && ((JSONObject) value).has("__long")) {
                        editorEdit.putLong(next, ((JSONObject) value).getLong("__long"));
                    } else if ((value instanceof JSONObject) && ((JSONObject) value).has("__float")) {
                        editorEdit.putFloat(next, (float) ((JSONObject) value).getDouble("__float"));
                    } else if ((value instanceof JSONObject) && ((JSONObject) value).has("__set")) {
                        JSONArray jSONArray = ((JSONObject) value).getJSONArray("__set");
                        IntRange range = RangesKt.until(0, jSONArray.length());
                        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
                        IntIterator it2 = range.iterator();
                        while (it2.hasNext()) {
                            arrayList.add(jSONArray.getString(it2.nextInt()));
                        }
                        editorEdit.putStringSet(next, CollectionsKt.toSet(arrayList));
                    }
                }
                editorEdit.apply();
            }
        }
    }

    public static byte[] deriveKey(String str, byte[] bArr) throws NoSuchAlgorithmException, InvalidKeySpecException {
        char[] charArray = str.toCharArray();
        Intrinsics.checkNotNullExpressionValue(charArray, "toCharArray(...)");
        // 120000 PBKDF2 iterations give a 256-bit AES key. Because each export draws a fresh salt,
        // each file gets its own key even for the same PIN.
        PBEKeySpec pBEKeySpec = new PBEKeySpec(charArray, bArr, 120000, 256);
        byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(pBEKeySpec).getEncoded();
        Intrinsics.checkNotNullExpressionValue(encoded, "getEncoded(...)");
        return encoded;
    }
}
