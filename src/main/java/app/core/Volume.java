package app.core;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A storage volume by its mount point. Volumes are equal when their paths are.
 */
public final class Volume {
    /** File systems that removable and emulated storage use. */
    private static final String[] STORAGE_FS = {"vfat", "exfat", "texfat", "ntfs", "fuse", "sdcardfs", "fuseblk"};

    public final File file;

    public Volume(File file) {
        this.file = file;
    }

    private static List<String> readLines(String path) {
        List<String> lines = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line.trim());
            }
        } catch (IOException e) {
        }
        return lines;
    }

    /** Mount points of the "dev_mount label mount_point ..." lines of /etc/vold.fstab. */
    public static List<Volume> readVoldFstab() {
        List<Volume> volumes = new ArrayList<Volume>();
        for (String line : readLines("/etc/vold.fstab")) {
            if (line.startsWith("dev_mount")) {
                String[] parts = line.split("\\s+");
                if (parts.length >= 3) {
                    // "/mnt/sdcard:auto" style entries carry options after a colon.
                    String mountPoint = parts[2].split(":")[0];
                    volumes.add(new Volume(new File(mountPoint)));
                }
            }
        }
        return volumes;
    }

    /**
     * Mount points from a /proc/mounts style file ("device mount_point fs_type options ...")
     * whose file system is one that storage volumes use.
     */
    public static List<Volume> readMounts(String path) {
        List<Volume> volumes = new ArrayList<Volume>();
        for (String line : readLines(path)) {
            String[] parts = line.split("\\s+");
            if (parts.length < 3) {
                continue;
            }
            String mountPoint = parts[1].replace("\\040", " ");
            String fsType = parts[2];
            for (String storageFs : STORAGE_FS) {
                if (storageFs.equals(fsType)) {
                    if (!mountPoint.startsWith("/mnt/secure") && !mountPoint.startsWith("/mnt/asec")
                            && !mountPoint.startsWith("/mnt/obb")) {
                        volumes.add(new Volume(new File(mountPoint)));
                    }
                    break;
                }
            }
        }
        return volumes;
    }

    /** The colon separated paths of the SECONDARY_STORAGE environment variable. */
    public static List<Volume> readSecondaryStorage() {
        List<Volume> volumes = new ArrayList<Volume>();
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(secondary)) {
            for (String path : secondary.split(":")) {
                if (path.length() > 0) {
                    volumes.add(new Volume(new File(path)));
                }
            }
        }
        return volumes;
    }

    public static void logVolumes(List<Volume> volumes) {
        for (Volume volume : volumes) {
            Log2.log("Ultralight", "volume: " + volume.file);
        }
    }

    /**
     * Replaces each path by its canonical form, so links to the same storage (e.g. /sdcard and
     * /storage/emulated/0) become one volume. Order is kept.
     */
    public static ArrayList<Volume> resolveVolumes(List<Volume> volumes) {
        LinkedHashSet<Volume> resolved = new LinkedHashSet<Volume>();
        for (Volume volume : volumes) {
            if (volume.file == null) {
                continue;
            }
            File file;
            try {
                file = volume.file.getCanonicalFile();
            } catch (IOException e) {
                file = volume.file.getAbsoluteFile();
            }
            resolved.add(new Volume(file));
        }
        return new ArrayList<Volume>(resolved);
    }

    /** The volumes whose path lists as a readable directory. */
    public static List<Volume> filterMounted(List<Volume> volumes) {
        List<Volume> mounted = new ArrayList<Volume>();
        for (Volume volume : volumes) {
            if (volume.file != null && volume.file.isDirectory() && volume.file.listFiles() != null) {
                mounted.add(volume);
            }
        }
        return mounted;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Volume)) {
            return false;
        }
        File otherFile = ((Volume) other).file;
        return file == null ? otherFile == null : file.equals(otherFile);
    }

    @Override
    public int hashCode() {
        return file == null ? 0 : file.hashCode();
    }
}
