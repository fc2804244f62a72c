/*
 * A type specifier that also exposes a name string.
 */
package com.lansatra.memleak;

public interface INamedType extends ITypeSpecifier {
    String getName();
}
