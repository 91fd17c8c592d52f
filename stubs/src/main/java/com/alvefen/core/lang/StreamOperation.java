// Stand-in for the framework (see stubs/ in the README): written from the library's callers, not the framework's code.
package com.alvefen.core.lang;

/** Marks what a stream is doing when a filter is asked. */
public interface StreamOperation {
}
