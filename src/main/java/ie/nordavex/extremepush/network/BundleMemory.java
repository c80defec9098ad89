package ie.nordavex.extremepush.network;

import ie.nordavex.extremepush.util.LogEventsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bounded store of hits that wait to be sent. The items live in the file, one JSON object per
 * line (the item's fields plus its class name), so a batch survives a restart and every instance
 * on the same file sees the same items. Past the size limit the oldest items are dropped.
 */
public class BundleMemory<T> {

    private static final String TAG = BundleMemory.class.getSimpleName();
    private static final String CLASS_KEY = "class";

    /**
     * Held while a batch of tags (tLock) or impressions (iLock) is being sent. A strategy sets it
     * when it releases a batch; the bundle task clears it when the request ends.
     */
    public static volatile boolean tLock = false;
    public static volatile boolean iLock = false;

    private final File mFile;
    private final int mSize;

    public BundleMemory(File file, int size) {
        mFile = file;
        mSize = size;
    }

    void add(T element) {
        addAll(Collections.singletonList(element));
    }

    void addAll(List<T> elements) {
        synchronized (BundleMemory.class) {
            List<String> lines = read();
            for (T element : elements) {
                try {
                    lines.add(toJson(element).put(CLASS_KEY, element.getClass().getName()).toString());
                } catch (Exception e) {
                    LogEventsUtils.sendLogErrorMessage(TAG, "Element not stored", e);
                }
            }
            while (lines.size() > mSize) {
                lines.remove(0);
            }
            write(lines);
        }
    }

    /**
     * Returns every stored item and empties the store.
     */
    @SuppressWarnings("unchecked")
    List<T> drain() {
        List<String> lines;
        synchronized (BundleMemory.class) {
            lines = read();
            write(new ArrayList<String>());
        }
        List<T> elements = new ArrayList<>();
        for (String line : lines) {
            try {
                elements.add((T) fromJson(new JSONObject(line)));
            } catch (Exception e) {
                LogEventsUtils.sendLogErrorMessage(TAG, "Stored element dropped: " + line, e);
            }
        }
        return elements;
    }

    boolean isFull() {
        synchronized (BundleMemory.class) {
            return read().size() >= mSize;
        }
    }

    /**
     * The item's own fields by name; null fields are left out. This is also how an item is sent.
     */
    static JSONObject toJson(Object element) throws JSONException, IllegalAccessException {
        JSONObject jo = new JSONObject();
        for (Field field : element.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            jo.put(field.getName(), field.get(element));
        }
        return jo;
    }

    /**
     * Builds the item with its constructor given default arguments, then sets every field from
     * the stored object, so it holds exactly what was stored.
     */
    private static Object fromJson(JSONObject jo) throws Exception {
        Class<?> type = Class.forName(jo.getString(CLASS_KEY));
        Constructor<?> constructor = type.getDeclaredConstructors()[0];
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        Object[] args = new Object[parameterTypes.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = parameterTypes[i].isPrimitive() ? Array.get(Array.newInstance(parameterTypes[i], 1), 0) : null;
        }
        constructor.setAccessible(true);
        Object element = constructor.newInstance(args);
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            field.set(element, jo.isNull(field.getName()) ? null : jo.get(field.getName()));
        }
        return element;
    }

    private List<String> read() {
        List<String> lines = new ArrayList<>();
        if (!mFile.exists()) {
            return lines;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(mFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, "Could not read " + mFile, e);
        }
        return lines;
    }

    private void write(List<String> lines) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(mFile), StandardCharsets.UTF_8)) {
            for (String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
        } catch (IOException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, "Could not write " + mFile, e);
        }
    }
}
