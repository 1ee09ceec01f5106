// Stand-in for Google Play services Task: completed once via finish(); listeners run on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final Handler h = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean done;
    private T res;
    private Exception err;

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) { return on(() -> { if (err == null) l.onSuccess(res); }); }
    public Task<T> addOnFailureListener(OnFailureListener l) { return on(() -> { if (err != null) l.onFailure(err); }); }
    private synchronized Task<T> on(Runnable r) { if (done) h.post(r); else waiting.add(r); return this; }

    public synchronized Task<T> finish(T r, Exception e) {
        // Later completions are ignored; the real TaskCompletionSource.setResult throws on an
        // already complete task.
        if (done) return this;
        done = true; res = r; err = e;
        for (Runnable w : waiting) h.post(w);
        waiting.clear();
        return this;
    }
}
