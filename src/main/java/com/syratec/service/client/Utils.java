/*
 * Static helpers that turn class names into instances by reflection and pick an instance from
 * suppliers or a default. createInstanceByNameNoArgs and createInstanceByNameMapArg look up a
 * constructor through getConstructor and wrap each reflection failure in
 * ServiceClientRuntimeException with one shared message. Their null return for a null class name
 * lets their result feed getFirstInstance or getInstance, which then fall back to another supplier
 * or a default.
 */
package com.syratec.service.client;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.function.Supplier;

import lombok.NonNull;

public class Utils {
    public static String getClassName(Class clazz) {
        return clazz.getName();
    }

    @Deprecated
    public static <T> Constructor<T> getConstructor(@NonNull String className, String exceptionMessage, Class<?>... argTypes) {
        try {
            // The class loads through the class loader of Utils, and getConstructor matches only a
            // public constructor whose parameter types equal argTypes exactly.
            Class<?> clazz = Utils.class.getClassLoader().loadClass(className);
            return (Constructor<T>) clazz.getConstructor(argTypes);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            throw new ServiceClientRuntimeException(exceptionMessage, e);
        }
    }

    /**
     * When there is an list instance providers and we only need the first non null, it calls each until one provider
     * returns an instance or throws an exception if none of the provider return a non null instance
     */
    @Deprecated
    public static <T> T getFirstInstance(String interfaceName, Supplier<T>... instanceProvider) {

        // Suppliers run in order, and later ones are never called once one returns non-null; an
        // empty array goes straight to the exception.
        for (int i = 0; i < instanceProvider.length; i++) {
            T instance = instanceProvider[i].get();

            if (instance != null) {
                return instance;
            }
        }

        throw new ServiceClientRuntimeException(
                "A class name that implements " + interfaceName + " must be provided");
    }

    @Deprecated
    public static <T> T getInstance(
            Supplier<T> instanceProvider, T defaultInstance, String interfaceName) {
        T instance = instanceProvider.get();

        // Order of preference: the supplier's result, then defaultInstance, then failure when both
        // are null.
        if (instance == null) {
            if (defaultInstance == null) {
                throw new ServiceClientRuntimeException(
                        "A class name that implements " + interfaceName + " must be provided");
            } else {
                instance = defaultInstance;
            }
        }

        return instance;
    }

    @Deprecated
    public static <T> T createInstanceByNameNoArgs(String className, String interfaceName) {
        if (className == null) {
            return null;
        }

        // The same message serves lookup and construction failures, so only the wrapped cause
        // tells them apart.
        String exceptionMessage =
                className
                        + " must reference to a class name that implements "
                        + interfaceName
                        + " and has a no args constructor";
        Constructor<T> constructor = Utils.getConstructor(className, exceptionMessage);
        try {
            return constructor.newInstance();
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new ServiceClientRuntimeException(exceptionMessage, e);
        }
    }

    @Deprecated
    public static <T> T createInstanceByNameMapArg(String className, Map<String, String> args,  String interfaceName) {
        if (className == null) {
            return null;
        }

        String exceptionMessage =
                className
                        + " must reference to a class name that implements "
                        + interfaceName
                        + " and has a constructor that takes Map<String, String>";
        // The constructor must declare a parameter of exactly Map, so one taking HashMap is not
        // found; args is passed as given, null included.
        Constructor<T> constructor = Utils.getConstructor(className, exceptionMessage, Map.class);
        try {
            return constructor.newInstance(args);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new ServiceClientRuntimeException(exceptionMessage, e);
        }
    }
}
