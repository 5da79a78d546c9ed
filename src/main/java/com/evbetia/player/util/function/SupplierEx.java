/*
 * Declares a supplier whose get may throw the exception type E.
 */
package com.evbetia.player.util.function;

@FunctionalInterface
public interface SupplierEx<T, E extends Throwable> {
    T get() throws E;
}
