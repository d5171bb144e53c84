// Stand-in for com.eclipsesource.v8.Releasable of J2V8 (served only with Android native libraries
// that do not load here); part of the plain J2V8 replacement in this package that runs scripts on
// the pure-Java engine Mozilla Rhino. Only the members the app calls.
package com.eclipsesource.v8;

import java.io.Closeable;

/**
 * A handle that is given back with {@link #close()} or {@link #release()}.
 */
public interface Releasable extends Closeable {

    @Override
    void close();

    void release();
}
