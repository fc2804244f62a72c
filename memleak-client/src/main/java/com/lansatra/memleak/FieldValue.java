package com.lansatra.memleak;

/**
 * FieldValue describes the value in a field. The field has a name available through getName() and
 * a value <code>Value</code> object which then has one of several subclasses representing the value
 * of the field
 * 
 * 
 */
public class FieldValue extends Value {

  private FieldName name;

  /**
   * The value itself comes from the Value superclass state.
   */
  public FieldValue(FieldName name) {
    this.name = name;
  }

  /**
   * Get the name of this field.
   */
  public String getName() {
    // Returns the plain field name string held by the FieldName.
    return name.getFieldName();
  }

  /**
   * Human readable form.
   */
  public String toString() {
    return "FieldValue[" + "name=" + name + ", value=" + super.toString() + ']';
  }
}
