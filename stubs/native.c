/* Stand-in for the native libraries a, b and d, which can't be had: an empty library so that System.loadLibrary passes. */
