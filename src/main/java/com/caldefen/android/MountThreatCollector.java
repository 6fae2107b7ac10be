package com.caldefen.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reports a system partition that is mounted read-write (a sign the device was modified), read
 * from /proc/mounts.
 */
public final class MountThreatCollector implements ThreatCollector {
    private static final String[] SYSTEM_MOUNTS = {"/system", "/vendor", "/system_root"};

    private final Context context;

    public MountThreatCollector(Context context) {
        this.context = context;
    }

    @Override
    public final List collect() {
        List threats = new ArrayList();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(" ");
                if (fields.length < 4) {
                    continue;
                }
                for (String mount : SYSTEM_MOUNTS) {
                    if (mount.equals(fields[1]) && ("rw".equals(fields[3]) || fields[3].startsWith("rw,"))) {
                        threats.add(new ThreatInfo(fields[1], fields[0], "MOUNT_RW"));
                    }
                }
            }
        } catch (IOException e) {
        }
        return threats;
    }
}
