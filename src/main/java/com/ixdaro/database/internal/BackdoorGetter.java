package com.ixdaro.database.internal;

import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Recovers the internal database from a user-facing database. An object that already implements
 * the internal interface is returned as is. Otherwise the single Backdoor-annotated method on its
 * runtime class is made accessible, checked to be a parameterless instance method returning an
 * internal database, adapted to a fixed handle type and invoked on the object.
 */
public class BackdoorGetter {

    private BackdoorGetter() {
        // not meant to be instantiated
    }

    public static IInternalDatabase access(IDatabase userDatabase) {

        if (userDatabase instanceof IInternalDatabase) {
            // just use it
            return (IInternalDatabase) userDatabase;
        } else {
            // We have something that only exposes the API to the database.
            // validate this api is the user expected one and get the raw database back
            final List<Method> methods = Arrays.stream(userDatabase.getClass().getDeclaredMethods())
                        .filter(m -> m.isAnnotationPresent(Backdoor.class))
                        .collect(Collectors.toUnmodifiableList());
            // Only methods declared directly on the runtime class are searched, so an annotated
            // method inherited from a superclass is not found; zero matches or more than one match
            // both throw.
            if (methods.isEmpty()) {
                throw new IllegalStateException("No method");
            }
            if (methods.size() == 1) {
                final Method method = methods.get(0);

                // Accessibility must be granted before unreflect, otherwise the lookup performs
                // access checks on behalf of this class and a private method would be rejected.
                if (!method.trySetAccessible()) {
                    throw new IllegalStateException(
                        "Cannot make method " + method + " accessible to extract the private database."
                    );
                }

                final MethodHandle handle = checkMethodType(method);
                try {
                    // invokeExact needs the handle type to be exactly
                    // (IDatabase)IInternalDatabase, which is why checkMethodType converts it with
                    // asType; any throwable from the call is wrapped in IxdaRoRuntimeException.
                    return (IInternalDatabase) handle.invokeExact(userDatabase);
                } catch (final Throwable e) {
                    throw new IxdaRoRuntimeException(e);
                }
            } else {
                throw new IllegalStateException("Too many methods");
            }
        }
    }

    private static MethodHandle checkMethodType(Method method) {
        final MethodType wantedType = MethodType.methodType(IInternalDatabase.class, IDatabase.class);

        final MethodHandle handle;
        try {
            handle = MethodHandles.lookup().unreflect(method);
        } catch (IllegalAccessException e) {
            throw new IxdaRoRuntimeException(e);
        }

        if (!IInternalDatabase.class.isAssignableFrom(handle.type().returnType())) {
            throw new IllegalStateException("Backdoored method " + method + " should return an IInternalDatabase");
        }

        // A handle made from an instance method takes the receiver as its first parameter, so a
        // count of one means an instance method with no arguments, more means it has arguments,
        // and zero means a static method.
        if (handle.type().parameterCount() > 1) {
            throw new IllegalStateException("Backdoored method " + method + " should not have parameters");
        }
        if (handle.type().parameterCount() == 0) {
            throw new IllegalStateException("Backdoored method " + method + " should not be static");
        }

        return handle.asType(wantedType);
    }
}
