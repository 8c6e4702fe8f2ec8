package com.melmevo.android.utility;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import com.melmevo.android.Log;

/**
 * Preferences whose string values are kept obscured in the underlying preferences (AES with a key
 * made from the app and the device), so that a credential is not readable as plain text in the
 * preferences file. Keys stay as they are, so others can use the same keys directly.
 */
public class ObscuredSharedPreferences {
    private static final String TAG = ObscuredSharedPreferences.class.getSimpleName();
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int IV_LENGTH = 16;

    private final SharedPreferences mDelegate;
    private final SecretKeySpec mKey;

    public ObscuredSharedPreferences(Context context, SharedPreferences delegate) {
        mDelegate = delegate;
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String seed = context.getPackageName() + ':' + (androidId == null ? "" : androidId);
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(UTF8));
            mKey = new SecretKeySpec(digest, 0, 16, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value stored under the key, or defValue when there is none or it cannot be read back. */
    public String getString(String key, String defValue) {
        final String stored = mDelegate.getString(key, null);
        if (stored == null) {
            return defValue;
        }
        try {
            final byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF8);
        } catch (GeneralSecurityException e) {
            Log.w(TAG, "Cannot read back the value of " + key, e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Cannot read back the value of " + key, e);
        }
        return defValue;
    }

    public Editor edit() {
        return new Editor(mDelegate.edit());
    }

    private String obscure(String value) {
        try {
            final byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            final byte[] sealed = cipher.doFinal(value.getBytes(UTF8));
            final byte[] data = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, data, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, data, IV_LENGTH, sealed.length);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes values obscured; a null value removes the key. */
    public class Editor {
        private final SharedPreferences.Editor mEditor;

        Editor(SharedPreferences.Editor editor) {
            mEditor = editor;
        }

        public Editor putString(String key, String value) {
            if (value == null) {
                mEditor.remove(key);
            } else {
                mEditor.putString(key, obscure(value));
            }
            return this;
        }

        public Editor remove(String key) {
            mEditor.remove(key);
            return this;
        }

        public boolean commit() {
            return mEditor.commit();
        }
    }
}
