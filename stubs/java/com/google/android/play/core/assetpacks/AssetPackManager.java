/*
 * Stand-in for Play Core's AssetPackManager, which no registry serves. The Play Store's delivery is a
 * folder on this machine named by the system property "playstore.packs", one sub-folder per pack
 * (unset: the store holds nothing). fetch copies a pack to <filesDir>/assetpacks/<name>/assets on a
 * background thread; listeners and task listeners are called on the main thread.
 */
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class AssetPackManager {

    private static final int PACK_UNAVAILABLE = -2;
    private static final int INTERNAL_ERROR = -100;

    private final File installed;
    private final File downloads;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();
    private final Set<String> fetching = new HashSet<>();
    private final Set<String> cancelled = new HashSet<>();

    AssetPackManager(Context application) {
        installed = new File(application.getFilesDir(), "assetpacks");
        downloads = new File(application.getFilesDir(), "assetpacks.download");
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        final List<String> packs = new ArrayList<>(packNames);
        return Task.answerLater(new Callable<AssetPackStates>() {
            public AssetPackStates call() {
                Map<String, AssetPackState> states = new LinkedHashMap<>();
                for (String name : packs) {
                    AssetPackState state = stateOf(name);
                    if (state.status() == AssetPackStatus.FAILED) {
                        throw new AssetPackException(state.errorCode());
                    }
                    states.put(name, state);
                }
                return new AssetPackStates(states);
            }
        });
    }

    /** The returned task completes once every named pack is installed, cancelled or failed. */
    public Task<AssetPackStates> fetch(List<String> packNames) {
        final List<String> packs = new ArrayList<>(packNames);
        final Task<AssetPackStates> task = new Task<>();
        new Thread() {
            public void run() {
                Map<String, AssetPackState> states = new LinkedHashMap<>();
                AssetPackException failure = null;
                for (String name : packs) {
                    AssetPackState state = download(name);
                    states.put(name, state);
                    if (state.status() == AssetPackStatus.FAILED) {
                        failure = new AssetPackException(state.errorCode());
                    }
                }
                task.complete(failure == null ? new AssetPackStates(states) : null, failure);
            }
        }.start();
        return task;
    }

    public synchronized void cancel(List<String> packNames) {
        for (String name : packNames) {
            if (fetching.contains(name)) {
                cancelled.add(name);
            }
        }
    }

    public Task<Void> removePack(String packName) {
        deleteAll(new File(installed, packName));
        return Task.answerLater(new Callable<Void>() {
            public Void call() {
                return null;
            }
        });
    }

    public Map<String, AssetPackLocation> getPackLocations() {
        Map<String, AssetPackLocation> locations = new HashMap<>();
        File[] packs = installed.listFiles();
        if (packs != null) {
            for (File pack : packs) {
                AssetPackLocation location = getPackLocation(pack.getName());
                if (location != null) {
                    locations.put(pack.getName(), location);
                }
            }
        }
        return locations;
    }

    public AssetPackLocation getPackLocation(String packName) {
        File assets = assetsOf(packName);
        return assets.isDirectory() ? new AssetPackLocation(assets.getPath()) : null;
    }

    /** The stand-in store never waits for Wi-Fi, so the user is taken to have agreed. */
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        return Task.answerLater(new Callable<Integer>() {
            public Integer call() {
                // No dialog is shown and the answer is always RESULT_OK, unlike Play Core, which
                // shows a confirmation dialog and gives RESULT_CANCELED if the user declines.
                return Activity.RESULT_OK;
            }
        });
    }

    private File assetsOf(String name) {
        return new File(new File(installed, name), "assets");
    }

    private static File storePack(String name) {
        String store = System.getProperty("playstore.packs");
        if (store == null) {
            return null;
        }
        File pack = new File(store, name);
        return pack.isDirectory() ? pack : null;
    }

    private AssetPackState stateOf(String name) {
        File assets = assetsOf(name);
        if (assets.isDirectory()) {
            long size = sizeOf(assets);
            return new AssetPackState(name, AssetPackStatus.COMPLETED, 0, size, size, 100);
        }
        File pack = storePack(name);
        if (pack != null) {
            return new AssetPackState(name, AssetPackStatus.NOT_INSTALLED, 0, 0, sizeOf(pack), 0);
        }
        return new AssetPackState(name, AssetPackStatus.FAILED, PACK_UNAVAILABLE, 0, 0, 0);
    }

    /** A second fetch of a pack being fetched waits for the first, whose reports serve both. */
    private AssetPackState download(String name) {
        synchronized (this) {
            if (fetching.contains(name)) {
                while (fetching.contains(name)) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                return stateOf(name);
            }
            fetching.add(name);
            cancelled.remove(name);
        }
        try {
            return copy(name);
        } finally {
            synchronized (this) {
                fetching.remove(name);
                cancelled.remove(name);
                notifyAll();
            }
        }
    }

    private synchronized boolean isCancelled(String name) {
        return cancelled.contains(name);
    }

    private AssetPackState copy(String name) {
        File pack = storePack(name);
        if (pack == null) {
            return report(new AssetPackState(name, AssetPackStatus.FAILED, PACK_UNAVAILABLE, 0, 0, 0));
        }
        List<File> files = new ArrayList<>();
        listFiles(pack, files);
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        report(new AssetPackState(name, AssetPackStatus.PENDING, 0, 0, total, 0));
        report(new AssetPackState(name, AssetPackStatus.DOWNLOADING, 0, 0, total, 0));

        File temp = new File(downloads, name);
        deleteAll(temp);
        long done = 0;
        byte[] buffer = new byte[64 * 1024];
        try {
            for (File file : files) {
                File target = new File(temp, file.getPath().substring(pack.getPath().length() + 1));
                target.getParentFile().mkdirs();
                InputStream in = new FileInputStream(file);
                try {
                    OutputStream out = new FileOutputStream(target);
                    try {
                        int n;
                        while (!isCancelled(name) && (n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                            done += n;
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                if (isCancelled(name)) {
                    break;
                }
                report(new AssetPackState(name, AssetPackStatus.DOWNLOADING, 0, done, total, 0));
            }
        } catch (IOException e) {
            deleteAll(temp);
            return report(new AssetPackState(name, AssetPackStatus.FAILED, INTERNAL_ERROR, done, total, 0));
        }
        if (isCancelled(name)) {
            deleteAll(temp);
            return report(new AssetPackState(name, AssetPackStatus.CANCELED, 0, done, total, 0));
        }

        report(new AssetPackState(name, AssetPackStatus.TRANSFERRING, 0, total, total, 0));
        File target = new File(installed, name);
        deleteAll(target);
        target.mkdirs();
        temp.mkdirs();
        if (!temp.renameTo(assetsOf(name))) {
            deleteAll(temp);
            return report(new AssetPackState(name, AssetPackStatus.FAILED, INTERNAL_ERROR, total, total, 0));
        }
        report(new AssetPackState(name, AssetPackStatus.TRANSFERRING, 0, total, total, 100));
        return report(new AssetPackState(name, AssetPackStatus.COMPLETED, 0, total, total, 100));
    }

    private AssetPackState report(final AssetPackState state) {
        main.post(new Runnable() {
            public void run() {
                List<AssetPackStateUpdateListener> now;
                synchronized (listeners) {
                    now = new ArrayList<>(listeners);
                }
                for (AssetPackStateUpdateListener listener : now) {
                    listener.onStateUpdate(state);
                }
            }
        });
        return state;
    }

    private static void listFiles(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                listFiles(child, out);
            } else {
                out.add(child);
            }
        }
    }

    private static long sizeOf(File dir) {
        List<File> files = new ArrayList<>();
        listFiles(dir, files);
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        return size;
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
