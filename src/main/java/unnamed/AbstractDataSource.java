package unnamed;

/**
 * Common base for {@link x90} implementations.
 */
public abstract class AbstractDataSource implements x90 {

}
