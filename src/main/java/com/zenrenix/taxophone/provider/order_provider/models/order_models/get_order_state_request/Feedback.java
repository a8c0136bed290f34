package com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The feedback the client already left on the order: stars, comment and the feedback
 * requirements (attributes) chosen.
 */
public class Feedback {
    @SerializedName("rating")
    private int rating;
    @SerializedName("comment")
    private String comment;
    @SerializedName("attributes")
    private List<Attributes> attributes;

    public int getRating() {
        return rating;
    }

    public String getComment() {
        return comment;
    }

    public List<Attributes> getAttributes() {
        return attributes;
    }

    /** One chosen feedback requirement, by its id. */
    public static class Attributes {
        @SerializedName("id")
        private int id;

        public int getId() {
            return id;
        }
    }
}
