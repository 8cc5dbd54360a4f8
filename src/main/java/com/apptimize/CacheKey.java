/*
 * Immutable composite map key. equals and hashCode both use the class, the name and the number,
 * and the class and name must be non-null or both methods throw.
 */
package com.apptimize;

// Map key made of a class, a name and an optional number.
final class CacheKey {
    private final Class cls;
    private final String name;
    private final Integer number;

    CacheKey(Class cls, String name, Integer number) {
        this.cls = cls;
        this.name = name;
        this.number = number;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CacheKey)) {
            return false;
        }
        CacheKey other = (CacheKey) o;
        return cls.equals(other.cls) && name.equals(other.name)
                && (number == null ? other.number == null : number.equals(other.number));
    }

    @Override
    public int hashCode() {
        // A null number hashes to 0, the same as number 0, yet the two keys are unequal; they only
        // share a hash bucket.
        return (cls.hashCode() * 31 + name.hashCode()) * 31 + (number == null ? 0 : number.hashCode());
    }
}
