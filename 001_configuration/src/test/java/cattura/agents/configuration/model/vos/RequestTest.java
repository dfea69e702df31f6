package cattura.agents.configuration.model.vos;

import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.utils.data_structures.Either;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * Checks how a Request is converted: fromJSON parses a body, and toRequestType turns it into a
 * CaptureRequest inside an Either, which holds either the value or the exception. Converting a
 * request that already has the asked type returns the same object. A titlePattern is filled from
 * the title and the metadata, and a null value is filled as empty, so "${title} ${room}" gives
 * "Lecture ". A field of the wrong shape gives an IllegalStateException, and a null type gives a
 * NullPointerException.
 */
class RequestTest {

    @Test
    void anIPCBodyBecomesTheRequestTypeACommandAsksFor() {
        Request<?> request = Request.fromJSON("{\"title\": \"Lecture\", \"templateID\": \"t1\", \"metadata\": {\"room\": \"A\"}}");

        CaptureRequest capture = request.toRequestType(CaptureRequest.class).getOrRethrow();

        assertEquals("Lecture", capture.getTitle());
        assertEquals("t1", capture.getTemplateID());
        assertEquals("A", capture.getMetadata("room"));
        assertSame(capture, capture.toRequestType(CaptureRequest.class).getVal());

        Request<?> withoutRoom = Request.fromJSON("{\"title\": \"Lecture\", \"titlePattern\": \"${title} ${room}\", \"metadata\": {\"room\": null}}");
        assertEquals("Lecture ", withoutRoom.toRequestType(CaptureRequest.class).getOrRethrow().getTitle());
    }

    @Test
    void aBodyThatDoesNotFitComesBackAsAnError() {
        Request<?> request = Request.fromJSON("{\"completed\": {\"not\": \"a boolean\"}}");
        Either<CaptureRequest> converted = request.toRequestType(CaptureRequest.class);

        assertInstanceOf(IllegalStateException.class, converted.getException());
        assertInstanceOf(NullPointerException.class, new Request<Object>(java.util.Collections.emptyMap()).toRequestType(null).getException());
    }
}
