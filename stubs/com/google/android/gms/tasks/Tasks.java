// Stand-in for the Play services Tasks API (kept a stand-in like the rest of gms): makes tasks that are already complete, for the other stand-ins.
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(final TResult result) {
        return new Task<TResult>() {
            @Override
            public boolean isSuccessful() {
                return true;
            }

            @Override
            public Exception getException() {
                return null;
            }

            @Override
            TResult getResult() {
                return result;
            }
        };
    }

    public static <TResult> Task<TResult> forException(final Exception e) {
        return new Task<TResult>() {
            @Override
            public boolean isSuccessful() {
                return false;
            }

            @Override
            public Exception getException() {
                return e;
            }

            @Override
            TResult getResult() {
                throw new IllegalStateException("The task failed", e);
            }
        };
    }
}
