/*
 * A Hibernate interceptor meant for one session. The first PersistedEntity that is saved or
 * flushed dirty draws a revision from RevisionManager, and every later one in the session reuses
 * it. Both the entity's field and the state array Hibernate writes are set, so the database row
 * carries the revision too. Closing reports that revision as committed; an interceptor that
 * stamped nothing reports nothing.
 */
package resto.db.hibernate;

import java.io.Serializable;
import java.util.Arrays;

import org.hibernate.EmptyInterceptor;
import org.hibernate.type.Type;

import resto.core.RestoServiceLocator;
import resto.db.PersistedEntity;
import resto.db.revisions.RevisionManager;

/**
 * Stamps one new revision on each PersistedEntity that its session saves or flushes dirty; close
 * marks that revision committed.
 */
public class RevisionUpdateInterceptor extends EmptyInterceptor implements AutoCloseable {
    private final transient RevisionManager revisionManager = RestoServiceLocator.get(RevisionManager.class);
    private Integer revision;

    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        return stamp(entity, state, propertyNames);
    }

    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState,
                                String[] propertyNames, Type[] types) {
        return stamp(entity, currentState, propertyNames);
    }

    private boolean stamp(Object entity, Object[] state, String[] propertyNames) {
        if (!(entity instanceof PersistedEntity)) {
            return false;
        }
        if (revision == null) {
            revision = revisionManager.newRevision();
        }
        ((PersistedEntity) entity).setRevision(revision);
        // Setting only the entity is not enough, because Hibernate writes from the state array;
        // returning true tells it that the state was changed.
        int index = Arrays.asList(propertyNames).indexOf("revision");
        if (index >= 0) {
            state[index] = revision;
        }
        return true;
    }

    @Override
    public void close() {
        if (revision != null) {
            revisionManager.markCommitted(revision);
        }
    }
}
