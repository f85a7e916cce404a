package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.events.TemplateDeletingAction;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.domain.variables.StringVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class XLReleaseOperationsTest {
    private final List<XLReleaseEvent> received = new ArrayList<>();
    private final XLReleaseEventBus eventBus = new XLReleaseEventBus();
    private final TemplateDeletingAction action = new TemplateDeletingAction("Applications/Release1");
    private final ReleaseVariableCreateOperation event = new ReleaseVariableCreateOperation(new StringVariable());
    private final List<XLReleaseOperation> operations = Arrays.asList(action, event);

    @Subscribe
    public void receive(XLReleaseEvent published) {
        received.add(published);
    }

    @Subscribe
    public void veto(TemplateDeletingAction published) {
        throw new IllegalStateException("The template is still in use");
    }

    @Test
    public void actionsAreInterceptedBeforeAndEventsPublishedAfter() {
        eventBus.register(this);
        try {
            XLReleaseOperations.runActionInterceptors(operations, eventBus);
            fail("a listener's veto did not stop the action");
        } catch (IllegalStateException expected) {
            // the template stays
        }
        XLReleaseOperations.publishEvents(operations, eventBus);

        assertEquals(Arrays.asList(action, event), received);
        assertEquals("SYSTEM", event.username());
    }
}
