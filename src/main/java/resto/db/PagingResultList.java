package resto.db;

import java.util.ArrayList;

/**
 * One page of a query's results.
 */
public class PagingResultList<T> extends ArrayList<T> {
}
