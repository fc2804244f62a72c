package com.lansatra.memleak;

/**
 * ObjectInfo represents one object.
 */
public class ObjectInfo {
	
	/**
	 * Constructor.
	 * @param objectId A unique identifier for objects that can be used to reference them for example 
	 * to get relations to or field values from. Object id numbers may or may not be recycled and 
	 * are only valid for the currently active MemLeak session.
	 * @param className The name of the class that this object is an instance of.
	 */
	public ObjectInfo(int objectId, String className) {
		this.objectId = objectId;
		this.className = className;
	}
	
	/**
	 * Converts a JVM internal string representation of a type (like [Ljava/lang/Object;) to a 
	 * human readable one (java.lang.Object[]).
	 * @param descriptor The type descriptor in the format used by the JVM.
	 * @return The type descriptor in common Java format.
	 */
	public static String descriptorToTypeName(String descriptor){
		// For example, "[[I" becomes "[I[]" and then "int[][]", and "[Ljava/lang/String;" becomes
		// "java.lang.String[]".
		String typeName = descriptor.replace('/', '.');
		if (typeName.startsWith("[")){
			// an array
			boolean isPrimitive = false;
			if (typeName.startsWith("[L")){
				typeName = typeName.substring(2) + "[]";
				// This removes every ';', including any inside the name part.
				typeName = typeName.replaceAll(";", "");
			} else {
				typeName = typeName.substring(1) + "[]";
				if (typeName.startsWith("[")){
					// an array of array
					return descriptorToTypeName(typeName);
				}
				isPrimitive = true;
			}
			if (isPrimitive){
				switch (typeName.charAt(0)) {
				case 'B':
					// replaceFirst changes only the leading letter, so the added "[]" suffixes
					// stay as they are.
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
					System.err.println("Error in converting"+descriptor+ " to type name.");
				}	
			}
		}
		return typeName;
	}

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
	
	public String getDisplayName(){
		String displayName = descriptorToTypeName(getClassName());
		// Only OBJECT_ID_NULL counts as null; OBJECT_ID_INVALID is shown as the number -1.
		if (isNull()){
			displayName += "<null>";
		} else {
			displayName += "<"+getObjectId()+">";
		}
		return displayName;
	}
	
	public String getDisplayNameHTML(){
		String displayName = descriptorToTypeName(getClassName());
		if (isNull()){
			displayName += "&lt;null&gt;";
		} else {
			displayName += "&lt;"+getObjectId()+"&gt;";
		}
		return displayName;
	}
	
	public String toString(){
		String idDescription;
		if (getObjectId()==MemLeak.OBJECT_ID_NULL){
			idDescription = "<null>";
		}
		else {
			idDescription = ""+getObjectId();
		}
		return "ObjectInfo[id="+idDescription+", type="+getClassName()+"]";
	}
	
	public boolean isNull(){
		if (getObjectId()==MemLeak.OBJECT_ID_NULL)
			return true;
		else
			return false;
	}
	
	public boolean isArray(){
		return getClassName().startsWith("[");
	}
	
	/**
	 * Equality uses only the object id, so two infos with the same id and different class names
	 * are equal. hashCode uses the id too, to match.
	 */
	public boolean equals(Object obj){
		if (obj instanceof ObjectInfo){
			if (((ObjectInfo)obj).getObjectId() == this.getObjectId()){
				return true;
			}
			return false;
		}
		return false;
	}

	public int hashCode(){
		return getObjectId();
	}
	
	private int objectId;
	private String className;	
}
