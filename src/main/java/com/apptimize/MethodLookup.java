/*
 * Performs the reflective search that MethodRef caches. With an argument type, getMethod finds an
 * exact one-parameter public method, inherited ones included.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Finds a public method by name on a receiver type: by its one argument type, or else by its number of parameters (argumentId).
final class MethodLookup {
    private final String name;
    private final Class<?> receiver;
    private final Class<?> argument;
    private final Integer argumentId;

    MethodLookup(String name, Class<?> receiver, Class<?> argument, Integer argumentId) {
        this.name = name;
        this.receiver = receiver;
        this.argument = argument;
        this.argumentId = argumentId;
    }

    Method find() throws NoSuchMethodException {
        if (argument != null) {
            return receiver.getMethod(name, argument);
        }
        // Without an argument type, the first public method with the name wins, and a null
        // argumentId accepts any arity; getMethods() has no fixed order, so same-arity overloads
        // may resolve to either.
        for (Method method : receiver.getMethods()) {
            if (method.getName().equals(name) && (argumentId == null || method.getParameterTypes().length == argumentId.intValue())) {
                return method;
            }
        }
        // Thrown when nothing matches, naming the receiver class and method.
        throw new NoSuchMethodException(receiver.getName() + "." + name);
    }
}
