package com.apptimize;

// Marker argument of package constructors that stand for private ones; callers pass null.
final class SyntheticAccess {
}
