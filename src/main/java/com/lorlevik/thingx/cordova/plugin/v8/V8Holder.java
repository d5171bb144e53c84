package com.lorlevik.thingx.cordova.plugin.v8;

import com.eclipsesource.v8.Releasable;

import java.util.Objects;

/**
 * Holds an object and {@linkplain #close() releases} it when closed if it is {@link Releasable}.
 */
public final class V8Holder<T> implements AutoCloseable {

    private final T t;

    public V8Holder(final T t) {
        this.t = t;
    }

    /**
     * Wraps the provided resource into a {@code V8Holder}.
     *
     * @param t the resource to be wrapped
     * @param <T> the type of the resource
     * @return a resource holder
     */
    public static <T> V8Holder<T> v8Holder(final T t) {
        return new V8Holder<>(t);
    }

    public final T get() {
        return t;
    }

    @Override
    public void close() {
        release(t);
    }

    /**
     * Objects that are not Releasable, including null, are ignored.
     */
    public static void release(final Object o) {
        if (o instanceof Releasable) {
            ((Releasable)o).release();
        }
    }

    public static void release(final Object... objects) {
        // A null array is ignored, and null elements are skipped.
        if (objects != null) {
            for (final Object o : objects) {
                release(o);
            }
        }
    }

    @Override
    public String toString() {
        return Objects.toString(t, null);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(t);
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality and hash follow the held value, so two holders of the same object are equal.
        return obj instanceof V8Holder<?> && Objects.equals(t, ((V8Holder<?>)obj).t);
    }

}
