package com.lansatra.memleak.value;

import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.IFieldInfo;
import com.lansatra.memleak.util.IClassInfoHolder;

import java.lang.reflect.Modifier;

/**
 * SPI implementation of the field information.
 */
public class FieldInfo implements IFieldInfo, IClassInfoHolder {

    private final IClassInfo declaringClassInfo;

    private final String fieldName;

    private final int modifiers;

    /**
     * Constructor.
     * @param declaringClassInfo information about the class declaring this field.
     * @param fieldName the name of the field.
     * @param modifiers the modifiers of the field.
     */
    public FieldInfo(IClassInfo declaringClassInfo, String fieldName, int modifiers) {
        this.declaringClassInfo = declaringClassInfo;
        this.fieldName = fieldName;
        this.modifiers = modifiers;
    }

    /**
     * {@inheritDoc}
     */
    public IClassInfo getDeclaringClassInfo() {
        return declaringClassInfo;
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return fieldName;
    }

    /**
     * {@inheritDoc}
     */
    public int getModifiers() {
        return modifiers;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj || (obj instanceof FieldInfo && equals((FieldInfo) obj))) {
            return true;
        }
        return false;
    }

    /**
     * Implementation of equals.
     * @param that the other instance.
     * @return <code>true</code> if equals.
     */
    protected boolean equals(FieldInfo that) {
        // Modifiers are compared first as the cheapest check. All three parts of the field's
        // identity must agree.
        if (this.modifiers == that.modifiers && this.declaringClassInfo.equals(that.declaringClassInfo)
                && this.fieldName.equals(that.fieldName)) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Consistent with equals because it uses the same three parts.
        return declaringClassInfo.hashCode() + fieldName.hashCode() + modifiers;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "FieldInfo[class=" + declaringClassInfo + ", field=" + fieldName + ", modifiers="
                + Modifier.toString(modifiers) + ']';
    }

    /**
     * {@inheritDoc}
     */
    public IClassInfo getClassInfo() {
        // For a field, the class info it belongs to is its declaring class.
        return declaringClassInfo;
    }
}
