package com.zenrenix.taxophone.provider.media_content_provider.models;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The feedback photos of a finished order kept between screens as JSON: the picked paths, those
 * already sent and those added after the feedback went out.
 */
public class PhotoListKeeper {
    @SerializedName("selected")
    private List<String> selected;
    @SerializedName("send")
    private List<String> send;
    @SerializedName("added")
    private List<String> added;

    public PhotoListKeeper(List<String> selected, List<String> send, List<String> added) {
        this.selected = selected != null ? new ArrayList<>(selected) : new ArrayList<>();
        this.send = send != null ? new ArrayList<>(send) : new ArrayList<>();
        this.added = added != null ? new ArrayList<>(added) : new ArrayList<>();
    }

    public static String toJsonString(PhotoListKeeper keeper) {
        return new Gson().toJson(keeper);
    }

    /** The kept lists; empty ones for a null, empty or unreadable text. */
    public static PhotoListKeeper fromJsonString(String json) {
        if (json != null && !json.isEmpty()) {
            try {
                PhotoListKeeper keeper = new Gson().fromJson(json, PhotoListKeeper.class);
                if (keeper != null) {
                    return new PhotoListKeeper(keeper.selected, keeper.send, keeper.added);
                }
            } catch (JsonParseException e) {
                // An unreadable text keeps nothing.
            }
        }
        return new PhotoListKeeper(null, null, null);
    }

    /** True when no photo was picked. */
    public boolean isEmpty() {
        return selected.isEmpty();
    }

    public List<String> getSelected() {
        return selected;
    }

    public List<String> getSend() {
        return send;
    }

    public List<String> getAdded() {
        return added;
    }
}
