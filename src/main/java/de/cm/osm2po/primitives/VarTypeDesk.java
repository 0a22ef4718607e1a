/*
 * Keeps a static two-way registry between one-byte type ids and Var classes, filled in the static
 * initializer. Untyped VarHashSet buffers use it to store a type byte per value and to recreate
 * values through their no-argument constructor.
 */
package de.cm.osm2po.primitives;

import java.util.HashMap;
import java.util.Map;

public class VarTypeDesk {

    private static Map<Byte, Class<? extends Var>> registryForId;
    private static Map<Class<? extends Var>, Byte> registryForClass;
    
    /**
     * Registered with a null class, which reserves id 0 to mean no fixed type.
     */
    public final static byte TYPE_UNKNOWN = 0;

    static {
            registryForId = new HashMap<Byte, Class<? extends Var>>(100);
            registryForClass = new HashMap<Class<? extends Var>, Byte>(100);
            registerType(TYPE_UNKNOWN, null);
            registerPrimitiveTypes();
    }
    
    
    private VarTypeDesk() {}
    
    /**
     * Only a repeated id is rejected; registering one class under a second id would replace its
     * entry in registryForClass.
     */
    public static void registerType(final byte typeId, final Class<? extends Var> clazz) {
            Class<? extends Var> c = registryForId.get(typeId);
            if (c != null) {
                    throw new RuntimeException("Class Id " + typeId + " already reserved for " + c.getName());
            }
            registryForId.put(typeId, clazz);
            registryForClass.put(clazz, typeId);
    }
    
    private static void registerPrimitiveTypes() {
    	registerType((byte)-111, LongIntHashMap.class);
    	
        registerType((byte)-113, VarHashSet.class);
    	registerType((byte)-114, LongDistinctVarHashMap.class);
        registerType((byte)-115, IntVarBag.class);
    	
    	registerType((byte)-121, VarLong.class);
    	registerType((byte)-122, VarString.class);

    	registerType((byte)-125, ConstInt.class);
    }
    
    public static Class<? extends Var> classForId(final byte typeId) {
            return registryForId.get(typeId);
    }
    
    /**
     * An unknown id yields a null class and a NullPointerException. That, like a missing or
     * failing no-argument constructor, is turned into an InstantiationError.
     */
    public static Var create(final byte typeId) {
            try {
                    return classForId(typeId).newInstance();
            } catch (Exception e) {
                    throw new InstantiationError("No Var-Type registered for Type ID " + typeId + " or Default Constructor missing.");
            }
    }
    
    /**
     * For an unregistered class, get returns null and unboxing it to byte throws, which becomes an
     * InstantiationError.
     */
    public static byte typeIdOf(final Class<? extends Var> clazz) {
            try {
                    return registryForClass.get(clazz);
            } catch (Exception e) {
                    throw new InstantiationError("No Var-Type registered for Class " + clazz.getName());
            }
    }
}
