// Host shim: Android's hidden com.android.internal.util.Predicate, which SDK 35 (android-all 15)
// no longer has and Fresco 0.9.0 still needs (ImagePipelineFactory, from Fresco.initialize).
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
