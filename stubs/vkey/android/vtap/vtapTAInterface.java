/*
 * Stand-in for the OTP trusted application's native interface (it runs inside V-OS on a device
 * and can't be had). Works on the token LoadTaWrapper loaded, with its state in TokenStore:
 * the seed from the provisioning manifest, the user PIN (salted hash, retry counter, lock) and
 * OTPs: TOTP by RFC 6238 (HMAC-SHA1, 30 s steps) and challenge-response / transaction OTPs by the
 * same truncation over HMAC-SHA1(seed, message || time step). OTPs need the PIN checked first.
 */
package vkey.android.vtap;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class vtapTAInterface {
    public static final int TIME_STEP_SECONDS = 30;
    private static vtapTAInterface instance;

    private Context context;
    private String token;

    private vtapTAInterface(Context context) {
        this.context = context;
    }

    public static synchronized vtapTAInterface getInstance(Context context) {
        if (instance == null) {
            instance = new vtapTAInterface(context);
        } else if (context != null) {
            instance.context = context;
        }
        return instance;
    }

    private TokenStore store() {
        return token == null ? null : new TokenStore(context, token);
    }

    /** 0 when the token's storage is there; -999 when it must be initialized first. */
    public int loadToken(long vmHandle, String token) {
        this.token = token;
        TokenStore.close(token);
        return store().exists() ? 0 : -999;
    }

    public int initialize(long vmHandle) {
        TokenStore store = store();
        if (store == null) {
            return TokenStore.ERR_SEQUENCE;
        }
        if (!store.exists()) {
            store.put("type", "OTP");
            store.save();
        }
        return 0;
    }

    public int uninitialize(long vmHandle) {
        return token == null ? TokenStore.ERR_SEQUENCE : 0;
    }

    public int unloadToken(long vmHandle) {
        if (token == null) {
            return TokenStore.ERR_SEQUENCE;
        }
        TokenStore.close(token);
        token = null;
        return 0;
    }

    public String getTokenSerial(long vmHandle) {
        return token == null ? "" : token;
    }

    public String getVersion(long vmHandle) {
        TokenStore store = store();
        return store == null || store.get("version") == null ? "" : store.get("version");
    }

    public int processManifest(long vmHandle, String aPin, int aPinLength, String headerPath) {
        return TokenStore.processManifest(context, token, "OTP", aPin, aPinLength, headerPath);
    }

    public int storeUserPin(long vmHandle, String pin) {
        TokenStore store = store();
        return store == null ? TokenStore.ERR_SEQUENCE : store.storePin("pin", pin);
    }

    public int checkPin(long vmHandle, String pin, boolean verifyAll) {
        TokenStore store = store();
        if (store == null) {
            return TokenStore.ERR_SEQUENCE;
        }
        int result = store.checkPin("pin", pin);
        if (result == TokenStore.OK && verifyAll) {
            store.put("pin.remembered", "true");
            store.save();
        }
        return result;
    }

    public int checkPinSeed(long vmHandle, String pin, boolean verifyAll, int checkType) {
        return checkPin(vmHandle, pin, verifyAll);
    }

    public int changePin(long vmHandle, String oldPin, String newPin) {
        TokenStore store = store();
        return store == null ? TokenStore.ERR_SEQUENCE : store.changePin("pin", oldPin, newPin);
    }

    public int isPinRemembered(long vmHandle) {
        TokenStore store = store();
        return store != null && "true".equals(store.get("pin.remembered")) ? 1 : 0;
    }

    public int isUserPinRegistered(long vmHandle) {
        TokenStore store = store();
        return store != null && store.hasPin("pin") ? 1 : 0;
    }

    /** keyOption 1 is the TOTP seed with 30 s steps; the OTP, or a negative TA error. */
    public int generateTotp(long vmHandle, int[] expiry, int keyOption, int length) {
        if (keyOption != 1) {
            return -30405;
        }
        return otp(new byte[0], expiry, length);
    }

    public int generateCR(long vmHandle, String hexChallenge, int challengeLength, int[] expiry, int length) {
        if (challengeLength > 40) {
            return -30404;
        }
        return otp(("CR:" + hexChallenge).getBytes(StandardCharsets.US_ASCII), expiry, length);
    }

    public int generateTxs(long vmHandle, String hexMessage, int messageLength, int[] expiry, int length) {
        if (messageLength > 40) {
            return -30404;
        }
        return otp(("TXS:" + hexMessage).getBytes(StandardCharsets.US_ASCII), expiry, length);
    }

    private int otp(byte[] message, int[] expiry, int length) {
        if (length < 6 || length > 8) {
            return -30406;
        }
        TokenStore store = store();
        if (store == null || store.seed() == null) {
            return TokenStore.ERR_SEQUENCE;
        }
        if (store.locked()) {
            return TokenStore.ERR_LOCKED;
        }
        if (!store.isOpen("pin")) {
            return TokenStore.ERR_SEQUENCE;
        }
        long now = System.currentTimeMillis() / 1000;
        expiry[0] = (int) (TIME_STEP_SECONDS - now % TIME_STEP_SECONDS);
        return otp(store.seed(), message, now / TIME_STEP_SECONDS, length);
    }

    /** RFC 4226 dynamic truncation of HMAC-SHA1(seed, message || 8-byte counter). */
    public static int otp(byte[] seed, byte[] message, long counter, int length) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(seed, "HmacSHA1"));
            mac.update(message);
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
            int offset = hash[hash.length - 1] & 0x0f;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return binary % (int) Math.pow(10, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
