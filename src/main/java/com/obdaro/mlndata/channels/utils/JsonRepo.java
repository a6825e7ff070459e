package com.obdaro.mlndata.channels.utils;

import androidx.annotation.Nullable;

import com.obdaro.mlndata.network.util.OkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import timber.log.Timber;

/**
 * One value kept as a JSON file. Instances are cheap and hold no cache, so two repos over the
 * same file (the push manager's and the message service's) always read the same value.
 */
public class JsonRepo<T> {
    // One lock for all repos: the files are small and written rarely.
    private static final Object LOCK = new Object();

    /**
     * Only one value per file; put replaces the whole content.
     */
    private final File file;
    private final Type type;

    public JsonRepo(File file, Type type) {
        this.file = file;
        this.type = type;
    }

    /** The stored value; null when nothing is stored or the file can't be read. */
    @Nullable
    public T get() {
        synchronized (LOCK) {
            if (!file.exists()) {
                return null;
            }
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                // Gson gives null for an empty file.
                return OkUtil.gson().fromJson(reader, type);
            } catch (Exception e) {
                Timber.w(e, "Unreadable repo %s", file);
                return null;
            }
        }
    }

    /** Stores the value; null deletes it. Written to a temporary file first, then renamed. */
    public void put(@Nullable T value) {
        synchronized (LOCK) {
            if (value == null) {
                // The result of the delete is not checked.
                file.delete();
                return;
            }
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // The temporary file is next to the target, so the rename stays in one directory.
            File tmp = new File(file.getPath() + ".tmp");
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
                OkUtil.gson().toJson(value, type, writer);
            } catch (IOException e) {
                Timber.e(e, "Failed to write repo %s", file);
                // The old file is left as it was after a failed write.
                return;
            }
            // When the rename fails, the old value stays, and so does the .tmp file.
            if (!tmp.renameTo(file)) {
                Timber.e("Failed to replace repo %s", file);
            }
        }
    }
}
