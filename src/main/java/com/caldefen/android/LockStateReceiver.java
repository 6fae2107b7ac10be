package com.caldefen.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;

/**
 * Records every broadcast. Until permission is marked granted, it may lock VOS and forwards the
 * intent to VGuardImpl.
 */
public final class LockStateReceiver extends BroadcastReceiver {
    private VGuardImpl owner;

    public LockStateReceiver(VGuardImpl vGuardImpl) {
        this.owner = vGuardImpl;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String sessionKey = VGuardImpl.getSessionKey();
        String entry = decodeString(encodedTable[92], encodedTable[6], encodedTable[6] | 0x26) + VGuardImpl.isPermissionGranted(owner);
        DatabaseHandler databaseHandler = GuardState.databaseHandler;
        // Writes happen only when a database handler and a session key exist.
        if (databaseHandler != null && sessionKey != null && entry != null) {
            databaseHandler.insertEntry(sessionKey, entry, true);
        }
        VosLogger.logInfo(decodeString(encodedTable[5], -encodedTable[9], encodedTable[118]), decodeString(encodedTable[92] + 1, encodedTable[92], encodedTable[92] << 1) + VGuardImpl.isPermissionGranted(owner), decodeString(encodedTable[75], 113, 32), false);
        // After markPermissionGranted(true), later broadcasts are only recorded and logged, never
        // forwarded.
        if (!VGuardImpl.isPermissionGranted(owner)) {
            // Only this one action triggers lockVOS. The flag set right after keeps later
            // broadcasts out of this block.
            if (decodeString(-encodedTable[13], 1 + encodedTable[8], encodedTable[6]).equals(intent.getAction()) && VGuardImpl.getVosHolder(owner) != null) {
                int lockVOS = VGuardImpl.getVosHolder(owner).vos.lockVOS();
                VGuardImpl.markPermissionGranted(owner, true);
                String lockSessionKey = VGuardImpl.getSessionKey();
                // The entry carries the lockVOS return code.
                String lockEntry = decodeString(-encodedTable[57], 39, 38) + lockVOS + decodeString(encodedTable[6], encodedTable[92], 77);
                DatabaseHandler lockDatabaseHandler = GuardState.databaseHandler;
                if (lockDatabaseHandler != null && lockSessionKey != null && lockEntry != null) {
                    lockDatabaseHandler.insertEntry(lockSessionKey, lockEntry, false);
                }
                VosLogger.logInfo(decodeString(encodedTable[5], -encodedTable[9], encodedTable[118]), decodeString(encodedTable[196], encodedTable[196] | 0x64, 38) + lockVOS, decodeString(encodedTable[75], 113, 32), false);
            }
            intent.setAction(intent.getAction());
            if (VGuardImpl.getVosHolder(owner) != null) {
                String extraName = decodeString(39, 165, encodedTable[6]);
                int seed = encodedTable[192];
                // Calls lockVOS again and appends its result to the extra.
                intent.putExtra(extraName, decodeString(seed, seed | 0x44, (seed | 0x44) >>> 1) + VGuardImpl.getVosHolder(owner).vos.lockVOS());
            }
            // Forwarded even without a VOS holder, in which case the extra is absent.
            VGuardImpl.onIntentReceived(this.owner, intent);
        }
    }
    private static final byte[] encodedTable = {
        28, -9, -61, 24, 30, 3, 0, -85, 85, -74, 65, 3, -58, -27, 65, -13, -8, 3, -8, 34, -13, 7, -50, 30,
        3, 0, -85, 85, -74, 65, 3, -58, -27, 65, -13, -8, 3, -8, 34, -13, 7, -50, -27, 30, 3, 0, -85, 85, -74, 65, 3, -58, -27, 75, 2, -13, 7, -26, 18, 14, 0, -4, -5,
        -44, 43, -12, 0, -70, 7, -2, -29, 18, -3, 1, 3, 12, -18, -70, 36, -6, 10, 30, 3, 0, -85, 85, -74, 65, 3, -58, -12, -7,
        19, -76, 50, 12, -11, 13, -4, -7, -6, -55, 71, -16, 13, -21, 16, -15, -55, 29, 2, -13, 7, 19, -10, -8, 3, -16, 45, -21, 16, -15, -24, 19, 12, -14, 5, -3, 12, 30,
        3, 0, -85, 85, -74, 65, 3, -58, -27, 75, 2, -13, 7, -26, 18, 14, 0, -4, -5, -44, 43, -12, 0, -70, 2, -13, 7, -26, 18, 14, 0, -4, -5, -44, 43, -12, 0, -44,
        -27, -12, -7, 19, -76, 50, 12, -11, 13, -4, -7, -6, -55, 71, -16, 13, -21, 16, -15, -55, 23, 2, 8, -6, 9, -23, 16, -14, 25, -14, -14, 14, 0, -4,
        -5, 16, -29, 11, -12, 0
    };

    // Decodes a string from the encoded table.
    private static String decodeString(int lengthSeed, int indexSeed, int valueSeed) {
        // The length is lengthSeed + 1, and the first byte is 118 - valueSeed. Each next byte adds
        // the table entry plus 1, starting at index indexSeed + 4.
        int length = lengthSeed + 1;
        int index = indexSeed + 4;
        int value = 118 - valueSeed;
        byte[] chars = new byte[length];
        int pos = 0;
        while (true) {
            int next = pos + 1;
            chars[pos] = (byte) value;
            if (next == length) {
                return new String(chars, 0).intern();
            }
            value = value + encodedTable[index] + 1;
            index++;
            pos = next;
        }
    }
}
