/*
 * Joins ValueReader and ValueSource over one value type and adds a getter.
 */
package app.value;

import source.ValueSource;

public interface ValueHolder<V> extends ValueReader< V >, ValueSource< V > {

    V getValue();
}
