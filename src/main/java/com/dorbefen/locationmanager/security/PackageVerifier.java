/*
 * Decides whether the running app is accepted by hashing a plugin name together with the app's
 * package name and comparing the result with a value stored in the app's manifest meta-data, and
 * falls back to acceptance when the app is flagged debuggable. One shared instance caches the
 * verified result and the debuggable flag. onPluginEvent records a plugin choice in TSConfig and
 * then calls isVerified, which reads that choice back, maps it to a plugin name and passes the
 * name to verifySignature, which gets the expected value through readMetaData. A true result is
 * kept for the life of the instance, while a false one is recomputed on each isVerified call.
 */
package com.dorbefen.locationmanager.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;

public class PackageVerifier {
    public static final int CHECK_EVENT_ID = 1;
    private static PackageVerifier instance;

    private static final String signatureKey = StringDecoder.decode(EncodedText.of(""));
    private static final String pluginKey = StringDecoder.decode(EncodedText.of(""));
    private static final String licenseKey = StringDecoder.decode(EncodedText.of(""));

    /**
     * Once true, isVerified returns it at once and never checks again.
     */
    private Boolean verified = false;
    /**
     * Null means not yet looked up; after the first isDebuggable call it always holds true or
     * false.
     */
    private Boolean debuggable = null;

    /**
     * createInstance repeats the null check under the class lock, so threads that race past this
     * unlocked check still get the object created first.
     */
    public static PackageVerifier getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    private void logWarning(String type, String packageName) {
        TSLog.logger.warn(TSLog.error(type
                + StringDecoder.decode(EncodedText.of(""))
                + packageName));
    }

    private boolean verifySignature(Context context, String event) {
        String packageName = context.getPackageName();
        // The expected value is the meta-data entry whose key is the plugin name, so a missing
        // entry, or an app with no meta-data bundle, ends verification with false.
        String expectedSignature = readMetaData(context, event);
        if (expectedSignature == null) {
            logWarning(StringDecoder.decode(EncodedText.of(""))
                            + event,
                    StringDecoder.decode(EncodedText.of(""))
                            + event
                            + StringDecoder.decode(EncodedText.of("")));
            return false;
        }
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(StringDecoder.decode(EncodedText.of("")));
        } catch (Exception exception) {
            logWarning(StringDecoder.decode(EncodedText.of(""))
                    + event, packageName);
            return false;
        }
        try {
            // The hashed text joins the plugin name and the package name, so the stored value only
            // matches for this plugin in this package.
            byte[] digest = messageDigest.digest((event + StringDecoder.decode(EncodedText.of("")) + packageName + StringDecoder.decode(EncodedText.of("")) + StringDecoder.decode(EncodedText.of(""))).getBytes(StringDecoder.decode(EncodedText.of(""))));
            // BigInteger(1, digest) reads the bytes as a non-negative number, and the width built
            // into the format is two characters per byte, so a 32-byte digest gives 64. Case is
            // ignored when comparing.
            if (String.format(StringDecoder.decode(EncodedText.of("")) + (digest.length * 2) + StringDecoder.decode(EncodedText.of("")), new Object[]{new BigInteger(1, digest)}).equalsIgnoreCase(expectedSignature)) {
                return true;
            }
        } catch (Exception exception) {
            // A failure while hashing or formatting reaches the same warning and false result as a
            // mismatch.
            TSLog.logger.error(TSLog.error(StringDecoder.decode(EncodedText.of(""))));
        }
        logWarning(StringDecoder.decode(EncodedText.of(""))
                + event, packageName);
        return false;
    }

    private static synchronized PackageVerifier createInstance() {
        if (instance == null) {
            instance = new PackageVerifier();
        }
        return instance;
    }

    private String readMetaData(Context context, String key) {
        String value = null;
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
            // Apps without any <meta-data> entries have no bundle at all
            if (metaData != null) {
                value = metaData.getString(key);
            }
            return value;
        } catch (PackageManager.NameNotFoundException e) {
            return value;
        }
    }

    private boolean isDebuggable(Context context) {
        // Every path below stores a value, including the failure paths, so the package lookup runs
        // at most once per instance.
        if (debuggable != null) return debuggable;

        String packageName = context.getPackageName();
        try {
            try {
                Field field = ApplicationInfo.class.getDeclaredField(StringDecoder.decode(EncodedText.of("")));
                // A nonzero result of masking the app's flags with the reflected constant marks
                // the app debuggable.
                if ((context.getPackageManager().getApplicationInfo(packageName, 0).flags & field.getInt(field)) != 0) {
                    debuggable = true;
                } else {
                    debuggable = false;
                }
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                debuggable = false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                debuggable = false;
            }
            return debuggable;
        } catch (PackageManager.NameNotFoundException e) {
            debuggable = false;
            return debuggable;
        }
    }

    public void onPluginEvent(Context context, int event) {
        TSConfig config;
        switch (event) {
            // Only event 1 is handled, and any other value does nothing.
            case CHECK_EVENT_ID:
                config = TSConfig.getInstance(context);
                config.setPluginForEvent(event, StringDecoder.decode(EncodedText.of("")));
                // Verifying right after storing the choice makes a success cached before any
                // caller asks.
                isVerified(context);
                break;
        }
    }

    public boolean isVerified(Context context) {
        if (verified) {
            return verified;
        }

        TSConfig config = TSConfig.getInstance(context);
        String foundPlugin = null;
        int pluginForEvent = config.getPluginForEvent(StringDecoder.decode(EncodedText.of("")));
        // Zero or a negative value skips the signature check entirely, and a positive value other
        // than 1 leaves foundPlugin null, which skips it too.
        if (pluginForEvent > 0) {
            switch (pluginForEvent) {
                case 1: {
                    foundPlugin = StringDecoder.decode(EncodedText.of(""));
                }
                break;
            }
            if (foundPlugin != null) {
                verified = verifySignature(context, foundPlugin);
            }
        }
        // A debuggable app is accepted even with a failed or skipped check, and that true is then
        // kept in verified.
        if (!verified && isDebuggable(context)) {
            verified = true;
        }
        return verified;
    }

}
