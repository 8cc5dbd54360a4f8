package com.apptimize;

// Stands for the synthetic access argument of package-private constructors; callers pass null.
final class StateReporterAccess {
}
