// A small working replacement for the maker's framework class pluto.log.Log, which can't be had.
package pluto.log;

/** Marker interface for classes that log. */
public interface Log {
}
