/*
 * Returns a new, empty Hibernate projection list on each call, for the caller to add projections
 * to.
 */
package resto.db.hibernate;

import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;

public final class ProjectionListCached {
    private ProjectionListCached() {
    }

    public static ProjectionList build() {
        return Projections.projectionList();
    }
}
