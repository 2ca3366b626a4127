package unnamed;

import androidx.media3.datasource.DataSource;

/**
 * Common base for {@link DataSource} implementations.
 */
public abstract class AbstractDataSource implements DataSource {

}
