/*
 * A type that a resolver converts into a value through select.
 */
package com.lansatra.memleak;

public interface ITypeSpecifier {
    <T> T select(ITypeResolver<T> resolver);
}
