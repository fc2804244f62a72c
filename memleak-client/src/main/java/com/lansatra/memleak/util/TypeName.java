package com.lansatra.memleak.util;

import com.lansatra.memleak.INamedType;
import com.lansatra.memleak.ITypeResolver;

/**
 * Type specifier identifying a type by its internal name.
 * <p>
 * The {@link #toString()} method will return a human-readable representation
 * of the type.
 */
public final class TypeName implements INamedType {
    
    /**
     * Returns type name specifier for java.lang.Object.
     */
    public static final INamedType OBJECT = get(Object.class);
    
    /**
     * Returns type name specifier for java.lang.String.
     */
    public static final INamedType STRING = get(String.class);
    
    /**
     * Returns type name specifier for char[].
     */
    public static final INamedType CHAR_ARRAY = get(char[].class);
    
    /**
     * Returns type name specifier for java.lang.Class.
     */
    public static final INamedType CLASS = new TypeName("java/lang/Class");
    
    /**
     * Example: java.lang.String is stored as java/lang/String, and String[] as
     * [Ljava/lang/String;.
     */
    private final String name; // internal name, slash-separated

    public static TypeName get(final String name) {
        return new TypeName(name);
    }
    
    /**
     * Primitive classes have no slash-separated object name, so null is returned for them. Array
     * classes keep the form Class.getName gives them, with dots turned into slashes.
     */
    public static INamedType get(final Class<?> type) {
        if (type.isPrimitive()) {
            return null;
        }
        String name = type.getName();
        name = name.replace('.', '/');
        return new TypeName(name);
    }

    public TypeName(final String name) {
        this.name = name;
    }
    
    public <T> T select(final ITypeResolver<T> resolver) {
        return resolver.withClassName(this.name);
    }

    public String getName() {
        return name;
    }

    /**
     * Lazily built and cached. This is not synchronized, so concurrent callers may each build an
     * equal instance.
     */
    private TypeName array;

    public TypeName array() {
        if (array == null) {
            if (name.charAt(0) == '[') {
                array = new TypeName('[' + name);
            } else {
                array = new TypeName("[L" + name + ";");
            }
        }
        return array;
    }

    @Override
    public String toString() {
        return TypeSpecifierHelper.describe(this);
    }
    
}
