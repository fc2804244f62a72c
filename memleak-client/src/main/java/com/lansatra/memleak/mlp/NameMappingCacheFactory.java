/*
 * Caches class infos under both a numeric ID and a type name: the name-to-ID map here sits beside
 * the ID-keyed cache of the superclass. getOrCreateClassInfo reuses the info mapped to a name or
 * builds one with the next counter ID, createClassInfo records each new name against its ID, and
 * clearClasses drops the names of the cleared IDs before passing the IDs on. The value factory
 * given to the superclass yields ClassInfoR26 objects, whose class-object spec and source file
 * name can be set after they are built. Every access to the name map is synchronized on the
 * factory.
 */
package com.lansatra.memleak.mlp;

import com.lansatra.memleak.IClassInfo;
import com.lansatra.memleak.IMemLeak;
import com.lansatra.memleak.IObjectSpecifier;
import com.lansatra.memleak.value.ClassInfo;
import com.lansatra.memleak.value.ValueFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class NameMappingCacheFactory extends InfoCachingFactory {
    /**
     * A class info whose class-object spec and source file name can be filled in after it has been
     * built.
     */
    public static class ClassInfoR26 extends ClassInfo {
        private IObjectSpecifier classObjectSpec;

        public ClassInfoR26(IMemLeak memleak, int classID, String name,
                int modifiers, int numDeclaredStaticFields,
                int numInstanceFields, String srcFileName,
                IObjectSpecifier classLoaderSpec)
        {
            super(memleak, classID, name, modifiers, numDeclaredStaticFields,
                    numInstanceFields, srcFileName, classLoaderSpec);
        }
        
        public void setClassObjectSpec(IObjectSpecifier classObjectSpec) {
            this.classObjectSpec = classObjectSpec;
        }
        
        /**
         * Writes the source file name field inherited from ClassInfo.
         */
        public void setSourceFileName(final String srcFileName) {
            this.srcFileName = srcFileName; 
        }
        
        @Override
        public IObjectSpecifier getClassObjectSpec() {
            return classObjectSpec;
        }
    }
    
    /**
     * Makes every class info built through the superclass a ClassInfoR26, which the casts below
     * rely on.
     */
    private static class R26ValueFactory extends ValueFactory {
        public R26ValueFactory(final IMemLeak memleak) {
            super(memleak);
        }
        
        @Override
        public IClassInfo createClassInfo(final int classID,
                final String name, final int modifiers,
                final int numDeclaredStaticFields, final int numInstanceFields,
                final String srcFileName,
                final IObjectSpecifier classLoaderSpec)
        {
            return new ClassInfoR26(memleak, classID, name,
                    modifiers, numDeclaredStaticFields, numInstanceFields,
                    srcFileName, classLoaderSpec);
        }
    }
    
    /**
     * Maps a type name to the ID of its cached info; read and written only inside synchronized
     * methods.
     */
    private Map<String, Integer> refTypeToID = new HashMap<String, Integer>();
    
    /**
     * Counter for IDs given to names first seen through getOrCreateClassInfo, starting at 0.
     */
    private AtomicInteger nextTypeID = new AtomicInteger(0);

    /**
     * Class loader given to infos created from a bare name.
     */
    private IObjectSpecifier defaultClassLoader;
    
    public NameMappingCacheFactory(final IMemLeak memleak,
            final IObjectSpecifier classLoader)
    {
        super(new R26ValueFactory(memleak));
        this.defaultClassLoader = classLoader;
    }
    
    /**
     * Only looks up: an unknown name gives null and creates nothing.
     */
    public synchronized IClassInfo getClassInfo(final String refType) {
        final Integer existingID = refTypeToID.get(refType);
        if (existingID != null) {
            final IClassInfo info = getClassInfo(existingID.intValue());
            assert info != null;
            return info;
        }
        return null;
    }
    
    /**
     * An unknown name gets the next counter ID, UNKNOWN_MODIFIERS, field counts of -1, no source
     * file and the default class loader.
     */
    public synchronized ClassInfoR26 getOrCreateClassInfo(final String refType) {
        final Integer existingID = refTypeToID.get(refType);
        if (existingID != null) {
            final IClassInfo info = getClassInfo(existingID.intValue());
            assert info != null : refType + '<' + existingID + '>';
            return (ClassInfoR26) info;
        }
        return createClassInfo(nextTypeID.getAndIncrement(), refType, IClassInfo.UNKNOWN_MODIFIERS, 
                -1, -1, null, defaultClassLoader);
    }
    
    @Override
    public synchronized ClassInfoR26 createClassInfo(final int classID,
            final String refType, final int modifiers, 
            final int numDeclaredStaticFields,  final int numInstanceFields,
            final String srcFileName, 
            final IObjectSpecifier classLoaderSpec) 
    {
        // The cast holds because the superclass was built with an R26ValueFactory.
        final ClassInfoR26 info = (ClassInfoR26)super.createClassInfo(classID, 
                refType, modifiers, numDeclaredStaticFields, numInstanceFields,
                srcFileName, classLoaderSpec);
        final Integer existingID = refTypeToID.get(refType);
        // A repeated name keeps its first ID; the assertion expects the same ID again.
        if (existingID == null) {
            refTypeToID.put(refType, classID);
        } else {
            assert existingID.intValue() == classID;
        }
        return info;
    }
    
    @Override
    public synchronized void clearClasses(final int... classIDs) {
        // Names are read first, while the infos can still be found by ID; IDs with no info are
        // skipped.
        for (final int id : classIDs) {
            final IClassInfo info = getClassInfo(id);
            if (info != null) {
                refTypeToID.remove(info.getName());
            }
        }
        super.clearClasses(classIDs);
    }
}
