package com.lansatra.memleak.util;

import com.lansatra.memleak.INamedType;
import com.lansatra.memleak.ITypeSpecifier;

public class TypeSpecifierHelper {
    
    /**
     * Produces a one-sentence description of a type specifier. Forms it does not override fall
     * back to null or to the class-name text.
     */
    private static class HumanTypeResolver extends TypeResolverAdapter<String> {

        @Override
        public String withClassName(String className) {
            return "Types with class name " + className + '.';
        }

        @Override
        public String withClassID(int classID) {
            return "Types with class ID " + classID + '.';
        }
    }
    
    private static final HumanTypeResolver HR = new HumanTypeResolver();
    
    public static String describe(ITypeSpecifier typeSpecifier) {
        return typeSpecifier.select(HR);
    }
    
    /** Converts a single field descriptor (Field Type as defined in the Java VM Specification)
     * to a field type name. 
     * 
     * @param descriptor the field descriptor.
     * @return the type name.
     */
    public static String fieldDescToBinaryJLS(final String descriptor) {
        // Convert descriptor to binary name specification, the JLS way
        boolean isPrimitive = false;
        String typeName = descriptor.replace('/', '.');
        // Array type
        if (typeName.startsWith("[")) {
            // Array of objects: [Lwhatever; becomes whatever[]
            if (typeName.startsWith("[L")) {
                // Stripping "[L" and every ';' moves the single array level to a trailing "[]".
                typeName = typeName.substring(2) + "[]";
                typeName = typeName.replaceAll(";", "");
            } else {
                // For nested arrays each recursion moves one '[' to the end as "[]". The code only
                // reaches the primitive switch once the leading character is the element type, and
                // nested object arrays end in the "[L" branch above.
                typeName = typeName.substring(1) + "[]";
                // Make sure that we only have one level of [ to handle.
                if (typeName.startsWith("[")) {
                    return fieldDescToBinaryJLS(typeName);
                }
                // For an unknown type character, the error is only printed and the name is
                // returned unconverted.
                isPrimitive = true;
            }
            if (isPrimitive) {
                switch (typeName.charAt(0)) {
                    case 'B':
                        typeName = typeName.replaceFirst("B", "byte");
                        break;
                    case 'C':
                        typeName = typeName.replaceFirst("C", "char");
                        break;
                    case 'D':
                        typeName = typeName.replaceFirst("D", "double");
                        break;
                    case 'F':
                        typeName = typeName.replaceFirst("F", "float");
                        break;
                    case 'I':
                        typeName = typeName.replaceFirst("I", "int");
                        break;
                    case 'J':
                        typeName = typeName.replaceFirst("J", "long");
                        break;
                    case 'S':
                        typeName = typeName.replaceFirst("S", "short");
                        break;
                    case 'Z':
                        typeName = typeName.replaceFirst("Z", "boolean");
                        break;
                    default:
                        System.err.println("Error in converting" + descriptor +
                                " to type name.");
                }
            }
        }
        return typeName;
    }
    
    /**
     * Check if a type is an array.
     * @param type the type.
     * @return true if the specified type is an array.
     */
    public static boolean isArrayType(INamedType type) {
        return type.getName().startsWith("[");
    }
    
    /**
     * Get the object ID for displaying from a full object ID. This extracts the lower 28 bits.
     * @param fullID the full object ID.
     * @return the ID to display (lower 28 bits).
     */
    public static int getDisplayId(int fullID) {
        // Clears the top 4 bits, for example 0x30000005 shows as 5.
        return fullID & 0x0FFFFFFF;
    }
}
