/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.com.com.security.com;

class MemoryDbMarker {
}
