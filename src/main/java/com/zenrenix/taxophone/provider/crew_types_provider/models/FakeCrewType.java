package com.zenrenix.taxophone.provider.crew_types_provider.models;

/**
 * The placeholder shown as the only crew type while the service has sent none. It has no id of
 * its own and is a normal type.
 */
public class FakeCrewType extends CrewType {

    public FakeCrewType() {
        super(0, "", KIND_NORMAL);
    }
}
