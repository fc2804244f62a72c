package com.lansatra.memleak.value;

import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.IStaticField;

import java.lang.reflect.Modifier;

/** Default implementation of {@link IStaticField}.
 * <p><b>NOTE:</b> Code loaded by the memleak packet must take care not to 
 * use any jdk dependent class.
 * 
 */
public class StaticField extends FieldInfo implements IStaticField {

	/** Construct an IStaticField object.
	 * @param declaringClassInfo the field's class.
	 * @param name the field's name.
	 * @param modifiers the field's modifiers.
	 */
	public StaticField(IClassInfo declaringClassInfo, String name, int modifiers) {
		// The STATIC bit is added to the given modifiers, e.g. Modifier.PRIVATE becomes
		// Modifier.STATIC | Modifier.PRIVATE.
		super(declaringClassInfo, name, modifiers | Modifier.STATIC);
	}

}
