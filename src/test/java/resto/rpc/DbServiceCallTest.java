/*
 * Calls a Hibernate-backed service through ServiceCaller on a server started with false. It checks
 * that a plain op keeps its save, that an op marked @UsesDB without write is rolled back, and that
 * a @NotTransacted op runs with no open session. call passes its arguments through Fixtures.params
 * with a bare call info, and note reads a Note back by id in a fresh session. Services that
 * combine @UsesDB with @NotTransacted, or that return PagingResultList from a writing op, are
 * refused at registration.
 */
package resto.rpc;

import java.util.Collections;
import java.util.Date;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import resto.Fixtures;
import resto.Fixtures.Note;
import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.db.Guid;
import resto.db.PagingResultList;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DbServiceCallTest {
    @ClassRule
    public static final ExternalResource SERVER = Fixtures.server(false);

    @RemoteService(name = "notes")
    public static class NoteService {
        @Op
        public Guid add(@Arg("text") String text) {
            Note note = new Note();
            note.text = text;
            // save returns the generated id, which becomes the call's result.
            return (Guid) HibernateSession.get().save(note);
        }

        @Op
        @UsesDB
        public Guid addReadOnly(@Arg("text") String text) {
            // Under read-only @UsesDB the same save is rolled back, so the returned id later finds
            // no note.
            return add(text);
        }

        @Op
        @NotTransacted
        public boolean hasSession() {
            return HibernateSession.isOpened();
        }
    }

    @RemoteService(name = "bad")
    public static class Pages {
        @Op
        public PagingResultList<Note> page() {
            return null;
        }
    }


    private static Object call(String method, Object... args) throws Exception {
        ServiceMethodCallInfo callInfo = new ServiceMethodCallInfo(Guid.newGuid(), Collections.emptyMap(), null, new Date());
        return ServiceCaller.of(NoteService.class).getMethodCaller(method)
                .call(Fixtures.params(Collections.emptyMap(), args), callInfo).getResult();
    }

    private static Note note(Object id) {
        return Fixtures.inSession(() -> HibernateUtil.getById(Note.class, (Guid) id));
    }

    @Test
    public void callsTransactedReadOnlyOrNotTransactedOverTheDatabase() throws Exception {
        // An op with no annotation besides @Op gets the database caller on this server.
        assertTrue(ServiceCaller.of(NoteService.class).getMethodCaller("add") instanceof DbServiceMethodCaller);
        assertEquals("kept", note(call("add", "kept")).text);
        assertNull(note(call("addReadOnly", "rolled back")));
        assertEquals(false, call("hasSession"));
        try {
            ServiceCaller.of(ServiceCallerTest.Conflicting.class);
            fail("@UsesDB and @NotTransacted");
        } catch (IllegalStateException expected) {
        }
        try {
            ServiceCaller.of(Pages.class);
            fail("a writing method returns PagingResultList");
        } catch (RestoException expected) {
        }
    }
}
