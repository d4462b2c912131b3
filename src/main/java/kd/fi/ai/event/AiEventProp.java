/* A base data field of an event class's entity type, added from the event class's field list rather than from metadata. */
package kd.fi.ai.event;

import kd.bos.entity.property.BasedataProp;

public class AiEventProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
}
