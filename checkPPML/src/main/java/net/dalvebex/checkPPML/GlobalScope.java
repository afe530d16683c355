/*
 * The root scope, with no parent, stores occurrences and resources under a key that joins
 * environment and name. Environment print and name logo give "<print>logo", so equal names in
 * different environments do not collide. Adding checks that any scope named is this one and that
 * an environment is given, while lookup and removal build the same key. Writing emits only the
 * child scopes, not an element for this scope.
 */
package net.dalvebex.checkPPML;

import java.io.IOException;

public class GlobalScope extends Scope {

    public GlobalScope() {
        super(null,"GLOBAL","Global",null);
    }

    public void addOccurrence(String name,String environment,String scope,Occurrence object) {
        // A null scope means this scope; any other name is rejected with an unchecked exception.
        if (scope!=null && !scope.equals(this.scope)) {
            throw new RuntimeException("Unknown scope "+scope+" specified");
        }
        // The environment is part of the key, so an entry added without one could not be found
        // again.
        if (environment==null) {
            throw new RuntimeException("Environment must be specified when defining a global object");
        }
        objects.put("<"+environment+">"+name,object);
    }

    public void removeOccurrence(String name,String environment) {
        objects.remove("<"+environment+">"+name);
    }

    /**
     * A null environment builds a key starting "<null>", which add never stores, so the result is
     * null, as it is for unknown names.
     */
    public Occurrence findOccurrence(String name,String environment) {
        return (Occurrence)objects.get("<"+environment+">"+name);
    }

    public void addResource(Resource resource,String name,String environment,String scope) {
        if (scope!=null && !scope.equals(this.scope)) {
            throw new RuntimeException("Unknown scope "+scope+" specified");
        }
        if (environment==null) {
            throw new RuntimeException("Environment must be specified when defining a global resource");
        }
        resources.put("<"+environment+">"+name,resource);
    }

    public void removeResource(String name,String environment) {
        resources.remove("<"+environment+">"+name);
    }

    public Resource findResource(String name,String environment) {
        return (Resource)resources.get("<"+environment+">"+name);
    }

    public void write(XMLWriter stream) throws IOException {
        for (int i=0;i<children.size();i++) {
            Scope child=(Scope)children.get(i);
            child.write(stream);
        }
    }
}
